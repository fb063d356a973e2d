/*
 * Handles the delete intent attached to each notification and reports a DISMISS for its key to
 * analytics.
 */
package org.cocos2dx.cpp.Notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.norvanex.cpp.RubensAnalytics;
import org.norvanex.cpp.Notifications.NotificationsUtils;

public class NotificationDismissReciever extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing extra defaults to ordinal 0, which is LOCAL; a value outside the enum's range
		// throws when values() is indexed.
		int typeValue = intent.getIntExtra("notification_type",0);
		NotificationView.Type notificationType = NotificationView.Type.values()[typeValue];
		String notificationKey = intent.getStringExtra("notification_key");

		Log.d("NotificationDismiss","recieve:"+typeValue+" notificationKey:"+notificationKey);
		RubensAnalytics.onNotification(context, notificationKey, NotificationsUtils.Action.DISMISS);
	}
}
