/*
 * Rebuilds the notification map from the tapping intent's extras, hands it to the notification
 * manager, and starts the app's launcher activity when an action is still pending; the activity
 * always finishes itself.
 */
package com.elmeren.sdk.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Opened by a tapped support notification: hands the notification to ElmerenNotificationManager,
 * which runs or queues its action (starting the game to run a queued one), and finishes.
 */
public class NotificationOpenedActivity extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      Map<String, String> data = new HashMap<>();
      for (String key : extras.keySet()) {
        // Bundle.getString returns null for an extra that is not a String, so such keys map to
        // null.
        data.put(key, extras.getString(key));
      }
      try {
        ElmerenNotificationManager.handleNotificationTapped(this, ElmerenNotification.fromData(data));
        // An action not run now waits for the game, which runs it once a player is set.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // getLaunchIntentForPackage can return null, in which case a pending action stays queued
        // without starting the app.
        if (ElmerenNotificationManager.hasPendingNotificationAction() && launchIntent != null) {
          startActivity(launchIntent);
        }
      } catch (Exception e) {
        ElmerenSdk.logError("Invalid tapped notification", e);
      }
    }
    // Finishing after an error or with no extras as well keeps this activity from staying on
    // screen.
    finish();
  }
}
