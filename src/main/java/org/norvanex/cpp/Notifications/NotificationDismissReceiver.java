/*
 * Reports a dismissed notification to analytics, using the type extra that its delete intent
 * carried; the type is null if the intent has no such extra.
 */
package org.norvanex.cpp.Notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.norvanex.cpp.RubensAnalytics;

public class NotificationDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(LocalNotification.intentExtraType);

        // Measure analytics.
        RubensAnalytics.onNotification(context, type, NotificationsUtils.Action.DISMISS);
    }
}
