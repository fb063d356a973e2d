/*
 * A Firebase messaging service that turns a message's notification payload into a local
 * notification through NotificationView; data-only messages are just logged. Localization keys,
 * when present, replace the title and body with string resources of those names, and an empty
 * title falls back to the app name. The static start, onPause and onResume hooks do nothing.
 */
package org.cocos2dx.cpp.Notifications;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.totalbattle.R;

import org.norvanex.cpp.AppActivity;

public class RemoteNotification extends FirebaseMessagingService {

	private static final String TAG = "RemoteNotification";

	public static void start(AppActivity activity) {
	}

	public static void onPause() {
	}

	public static void onResume() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {

		Log.d(TAG, "onMessageReceived  => From: " + message.getFrom());

		// Check if message contains a data payload.
		if (message.getData().size() > 0) {
			Log.d(TAG,
					"onMessageReceived => Message data payload: " + message.getData());
		}

		// Check if message contains a notification payload.
		if (message.getNotification() != null) {
			Log.d(TAG, "onMessageReceived => Message Notification: " + message.getNotification());
			sendNotification(message.getNotification());
		}
		else
			Log.d(TAG, "onMessageReceived => Message Notification: null");
	}


	/**
	 * The payload's tag is passed as both tag and key, so a message without a tag is rejected by
	 * NotificationView's empty-tag check.
	 */
	private void sendNotification(RemoteMessage.Notification notification) {
		String title = notification.getTitle();
		String message = notification.getBody();
		String notificationTag = notification.getTag();

		if (notification.getTitleLocalizationKey() != null) {
			String loc_key = notification.getTitleLocalizationKey();
			// A key with no matching resource gives "", which replaces any plain title sent with
			// it; the app-name fallback below then applies.
			title = getStringResourceByName(loc_key);
		}

		if (notification.getBodyLocalizationKey() != null) {
			String loc_key = notification.getBodyLocalizationKey();
			// A body key with no matching resource gives "", so the notification can show with no
			// text, since the title is never empty after the fallback.
			message = getStringResourceByName(loc_key);
		}

		if (title == null || title.isEmpty())
			title = getString(R.string.app_name);
		Log.d(TAG, "sendNotification message:"+ message);
		NotificationView.showNotificaion(this, title, message, notificationTag, NotificationView.Type.REMOTE, notificationTag);
	}

	private String getStringResourceByName(String resourceName)
	{
		String packageName = getPackageName();
		Log.d(TAG, "getStringResourceByName " + resourceName + " for package" + packageName);
		Log.d(TAG, "Resources is " + getResources());
		// getIdentifier returns 0 for an unknown name, which maps to "".
		int resId = getResources().getIdentifier(resourceName, "string", packageName);
		if (resId <=0)
			return "";
		return getString(resId);
	}
}
