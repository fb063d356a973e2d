/*
 * Receives the content intent set by NotificationsUtils when a notification is tapped: it reports
 * the type with the OPEN action, then brings AppActivity to the front.
 */
package org.cocos2dx.cpp.Notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.norvanex.cpp.AppActivity;
import org.norvanex.cpp.RubensAnalytics;
import org.norvanex.cpp.Notifications.NotificationsUtils;

public class NotificationOpenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("notification_type");
        RubensAnalytics.onNotification(context, type, NotificationsUtils.Action.OPEN);

        Intent activityIntent = new Intent(context, AppActivity.class);
        // NEW_TASK is required because a receiver's context is not an activity; CLEAR_TOP with
        // SINGLE_TOP reuses a running AppActivity and removes activities above it instead of
        // creating another copy.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(activityIntent);
    }
}
