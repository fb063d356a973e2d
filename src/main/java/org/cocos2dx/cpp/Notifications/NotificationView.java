/*
 * Builds and posts system notifications while the game is not in the foreground. start binds the
 * activity and marks it active. onResume cancels all shown notifications and resets the counter
 * and the text list, while onPause and onDestroy clear the active flag so that showNotificaion
 * posts again. Each posted notification carries an open intent to AppActivity and a dismiss
 * broadcast to NotificationDismissReciever, and a SHOW is reported to analytics.
 */
package org.cocos2dx.cpp.Notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.totalbattle.R;

import java.util.Vector;

import org.norvanex.cpp.AppActivity;
import org.norvanex.cpp.RubensAnalytics;
import org.norvanex.cpp.Notifications.NotificationsUtils;

public class NotificationView {
	public static enum Type {
		LOCAL, REMOTE
	}

	public static enum Action {
		SHOW, OPEN, DISMISS
	}

	private static final String TAG = "NotificationView";
	private static NotificationView mInstance;
	private static final String notificationGroup = "DEFAULT_GROUP";
	/**
	 * Fixed at true, so only the RemoteViews branch runs and each notification is posted under its
	 * own tag.
	 */
	private static final Boolean USE_CUSOM_NOTIFICATION_VIEW = true;
	
	/**
	 * Counts posts since the last onResume; it starts at 1 and is incremented after every post.
	 */
	private static int notificationNumber = 1;
	/**
	 * Every posted message is appended here and cleared only by onResume; the non-custom branch
	 * joins the messages into its summary text.
	 */
	private static Vector<String> notificationText = new Vector<String>();

	/**
	 * Starts false, so notifications are posted until start runs; start then sets it true.
	 */
	private static Boolean isActive = false;

	AppActivity mActivity = null;

	public static void start(AppActivity activity) 
	{
		// Only the first call binds an activity and sets the flag; later calls change nothing.
		if (mInstance == null) {
			mInstance = new NotificationView();
			mInstance.mActivity = activity;
			isActive = true;
		}
	}

	public static void showNotificaion(Context context, String title, String message, String notificationTag, Type notificationType) 
	{
		// The tag serves as the key too, as the callers of the full overload pass it.
		showNotificaion(context, title, message, notificationTag, notificationType, notificationTag);
	}
			
	public static void showNotificaion(Context context, String title, String message, String notificationTag, Type notificationType, String notificationKey) 
	{
		Log.d(TAG,
				"showNotificaion title: " + title 
						+ " message:" + message
						+ "  tag:" + notificationTag
						+ " type: " + notificationType
						+ " notificationKey: " + notificationKey
						+ " Active:" + Boolean.toString(isActive
						));
		
		// Requires a non-empty tag and key plus at least one of title or message; for example, an
		// empty title with message "Hi" passes.
		if (notificationTag == null || notificationTag.isEmpty() || notificationKey == null || notificationKey.isEmpty() || (title == null || title.isEmpty()) && (message == null || message.isEmpty())) {
			Log.e(TAG, "showNotificaion RETURN (empty message data)");
			return;
		}
		
		// Nothing is posted while the app is active, that is, after start or onResume and before
		// onPause or onDestroy.
		if(isActive || context == null)
		{
			Log.d(TAG, "showNotificaion RETURN (active or null context)");
			return;
		}
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		String channelId = "totalbattle_notifchannel_id";
		// Channels exist only from API 26 onward; the channel is created once and reused
		// afterwards, so the title of the first notification becomes the channel's name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			Log.d(TAG, "showNotificaion SUCCESS SDK");

			NotificationChannel notificationChannel =
					notificationManager.getNotificationChannel(channelId);

			if (notificationChannel == null)
			{
				notificationChannel = new NotificationChannel(channelId, title,
						NotificationManager.IMPORTANCE_HIGH);

				notificationChannel.enableVibration(true);
				notificationChannel.setVibrationPattern(new long[]{100, 100, 100});

				notificationManager.createNotificationChannel(notificationChannel);
				Log.d(TAG, "showNotificaion CREATE CHANEL channelId:" + channelId);
			}
		}

		notificationText.add(message);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
		builder.setSmallIcon(com.raketa.rubens.R.drawable.ic_notif_icon);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setGroup(notificationGroup);
		builder.setLargeIcon(image);
		builder.setTicker(message);
		Log.d(TAG, "showNotificaion USE_CUSOM_NOTIFICATION_VIEW:" + Boolean.toString(USE_CUSOM_NOTIFICATION_VIEW));
		if (USE_CUSOM_NOTIFICATION_VIEW)
		{
			Log.d(TAG, "showNotificaion CREATE RemoteViews AND SET TO builder, PackageName:" + context.getPackageName());

			// The title argument is not shown here; the custom view always displays the app name
			// and the message.
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_small);
			remoteViews.setTextViewText(com.braze.R.id.title, context.getString(R.string.app_name));
			remoteViews.setTextViewText(com.braze.R.id.text, message);
			builder.setCustomContentView(remoteViews);
		} else
		{
			Log.d(TAG, "showNotificaion SETS FOR builder");

			builder.setContentTitle(context.getString(R.string.app_name));
			builder.setContentText(message);

			// Only when more than one post has happened since the last reset does this become a
			// group summary listing every stored message.
			if (notificationNumber > 1)
			{
				Log.d(TAG, "showNotificaion notificationNumber > 1");

				builder.setNumber(notificationNumber);
				builder.setGroupSummary(true);
				NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
				bigTextStyle.setBigContentTitle(context.getString(R.string.app_name));
				String text = "";
				for (int i = 0; i < notificationText.size(); i++)
					text += notificationText.get(i) + "\n" + System.getProperty("line.separator");
				builder.setContentText(text);
				builder.setStyle(bigTextStyle);
			}
		}

		notificationNumber += 1;

		// A tap opens AppActivity itself (Android 12 blocks activity starts from a notification's
		// receiver), which reports the OPEN with the key, as NotificationOpenReciever did. Each tag
		// has its own pending intents, updated with the extras of the notification that replaces it.
		Intent notificationOpenIntent = new Intent(context, AppActivity.class);
		notificationOpenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationOpenIntent.putExtra("notification_type", notificationKey);
		notificationOpenIntent.putExtra("notification_key", notificationKey);
		notificationOpenIntent.putExtra("notification_tag", notificationTag);

		// The request code is the tag's hash, so different tags keep separate pending intents
		// while a repeat of the same tag replaces the earlier extras; two tags with equal hashes
		// would share one.
		PendingIntent notificationOpenPendingIntent = PendingIntent.getActivity(context, notificationTag.hashCode(), notificationOpenIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(notificationOpenPendingIntent);

		Intent notificationDismissIntent = new Intent(context,  NotificationDismissReciever.class);
		// The receiver rebuilds Type from this ordinal, so reordering Type changes how stored
		// intents decode.
		notificationDismissIntent.putExtra("notification_type", notificationType.ordinal());
		notificationDismissIntent.putExtra("notification_key", notificationKey);
		notificationDismissIntent.putExtra("notification_tag", notificationTag);

		// Uses the same tag hash as the open intent, which does not clash because activity and
		// broadcast pending intents are kept apart.
		PendingIntent notificationDismissPendingIntent = PendingIntent.getBroadcast(context, notificationTag.hashCode(), notificationDismissIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setDeleteIntent(notificationDismissPendingIntent);

		if (USE_CUSOM_NOTIFICATION_VIEW)
		{
			Log.d(TAG, "showNotificaion notify by tag: " + notificationTag);
			// Uses fixed id 1 with the tag: a new notification with the same tag replaces the one
			// on screen, while different tags stack.
			notificationManager.notify(notificationTag, 1, builder.build());
		} else
		{
			Log.d(TAG, "showNotificaion notify by notificationGroup: " + notificationGroup);
			notificationManager.notify(notificationGroup, 1, builder.build());
		}

		RubensAnalytics.onNotification(context, notificationKey, NotificationsUtils.Action.SHOW);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mInstance == null)
			return;
	}
	
	public static void onResume() {
		if (mInstance == null)
			return;
		// mInstance is set only by start, so onResume before start does nothing.
		NotificationManager notificationManager = (NotificationManager) mInstance.mActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification of this app once the game returns to the foreground.
		notificationManager.cancelAll();
		notificationNumber =1;
		notificationText.clear();
		isActive = true;
	}
	
	public static void onPause()
	{
		if(mInstance == null) return;
		isActive = false;
	}
	public static void onDestroy()
	{
		if(mInstance == null) return;
		isActive = false;
	}
	
	public static void createIntent(Context context,int notificationId, Type notificationType)
	{
	}
}
