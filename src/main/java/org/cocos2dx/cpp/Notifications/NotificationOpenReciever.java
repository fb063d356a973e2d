/*
 * Reports an OPEN for the notification key to analytics, then brings AppActivity to the front.
 */
package org.cocos2dx.cpp.Notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.norvanex.cpp.AppActivity;
import org.norvanex.cpp.RubensAnalytics;
import org.norvanex.cpp.Notifications.NotificationsUtils;

public class NotificationOpenReciever extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Decodes the ordinal the same way as the dismiss receiver; a missing extra maps to LOCAL.
		int typeValue = intent.getIntExtra("notification_type",0);
		NotificationView.Type notificationType = NotificationView.Type.values()[typeValue];
		String notificationKey = intent.getStringExtra("notification_key");

		Log.d("NotificationOpen","recieve:"+typeValue+" notificationKey:"+notificationKey);
		RubensAnalytics.onNotification(context, notificationKey, NotificationsUtils.Action.OPEN);
				
		Intent mainActivityIntent = new Intent(context, AppActivity.class);
		// NEW_TASK is needed to start an activity from a receiver's context, and CLEAR_TOP with
		// SINGLE_TOP reuses an existing AppActivity instead of stacking a new one.
		mainActivityIntent.setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP | 
				Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(mainActivityIntent);
	}
}
