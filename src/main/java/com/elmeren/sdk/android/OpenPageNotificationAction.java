/*
 * Converts a notification action to and from the JSON string carried under the action key, so the
 * same data crosses a push payload and a notification intent.
 */
package com.elmeren.sdk.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a tapped support notification does: open the support page at path, for the player
 * playerId (null for any player).
 */
class OpenPageNotificationAction {
  String path;
  String playerId;

  /** Null when json is null; throws when it is not an object with a path. */
  static OpenPageNotificationAction fromJsonString(String json) throws JSONException {
    if (json == null) {
      return null;
    }
    JSONObject object = new JSONObject(json);
    OpenPageNotificationAction action = new OpenPageNotificationAction();
    action.path = object.getString("path");
    // An absent playerId becomes null, an action for any player.
    action.playerId = object.optString("playerId", null);
    return action;
  }

  String toJsonString() {
    JSONObject object = new JSONObject();
    try {
      object.put("path", path);
      // JSONObject.put removes the key when given null, so a null playerId is written as absent
      // and reads back as null.
      object.put("playerId", playerId);
    } catch (JSONException e) {
      ElmerenSdk.logError("Failed to write notification action", e);
    }
    return object.toString();
  }
}
