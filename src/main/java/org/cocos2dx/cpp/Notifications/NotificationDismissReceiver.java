/*
 * Receives the delete intent set by NotificationsUtils when a notification is swiped away, and
 * passes its type, which can be null, with the DISMISS action to onNotification.
 */
package org.cocos2dx.cpp.Notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.cpp.RubensAnalytics;

public class NotificationDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("notification_type");
        RubensAnalytics.onNotification(context, type, NotificationsUtils.Action.DISMISS);
    }
}
