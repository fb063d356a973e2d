/*
 * Builds a support notification from a flat string map, the shape both a push payload and a tapped
 * notification's extras take; a missing key leaves its field null.
 */
package com.elmeren.sdk.android;

import org.json.JSONException;

import java.util.Map;

/**
 * A support notification. Push data and the tapped notification's intent extras carry it under the
 * same keys: id, title, body, closeAfterSeconds and action (an OpenPageNotificationAction as JSON).
 */
class ElmerenNotification {
  String id;
  String title;
  String body;
  Integer closeAfterSeconds;
  OpenPageNotificationAction action;

  /** Throws when closeAfterSeconds is not a number or the action is not valid JSON. */
  static ElmerenNotification fromData(Map<String, String> data) throws JSONException {
    ElmerenNotification notification = new ElmerenNotification();
    notification.id = data.get("id");
    notification.title = data.get("title");
    notification.body = data.get("body");
    String closeAfterSeconds = data.get("closeAfterSeconds");
    // Integer.valueOf throws an unchecked NumberFormatException, not a JSONException, so both
    // shown callers catch Exception; "5" gives 5 and a missing key gives null.
    notification.closeAfterSeconds = closeAfterSeconds != null ? Integer.valueOf(closeAfterSeconds) : null;
    // A missing action key yields a null action rather than an error.
    notification.action = OpenPageNotificationAction.fromJsonString(data.get("action"));
    return notification;
  }
}
