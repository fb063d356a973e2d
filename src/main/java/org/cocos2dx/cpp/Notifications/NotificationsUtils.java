/*
 * Posts the app's notifications and checks whether the user allows them. showNotification handles
 * both pushed messages and fired local alarms: it drops the call when context, title or text is
 * null or notifications are off, makes sure a high-importance channel exists, builds a
 * notification from a custom small layout, attaches open and dismiss broadcasts that carry the
 * type, and posts it under a random id. It then briefly wakes the screen and reports a SHOW
 * action. start and onResume keep their own LocalNotification holder and use it to clear all
 * notifications when the app resumes.
 */
package org.cocos2dx.cpp.Notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.totalbattle.R;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.RubensAnalytics;

public class NotificationsUtils {
    private final static String TAG = "NotificationView";
    AppActivity mActivity = null;
    /**
     * A LocalNotification used only to hold an activity, separate from LocalNotification's own
     * static instance.
     */
    private static LocalNotification mInstance;

    public enum Action {
        SHOW,
        OPEN,
        DISMISS
    }

    public static void start(AppActivity activity){
        if(mInstance == null) {
            mInstance = new LocalNotification();
            mInstance.mActivity = activity;
        }
    }

    public static void onResume() {
        if(mInstance == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager)mInstance.mActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public static boolean areNotificationsEnabled(Context context) {
        // From API 26 a single channel set to IMPORTANCE_NONE counts as disabled: with two
        // channels where one is blocked, this returns false even though the other is active.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!manager.areNotificationsEnabled()) {
                return false;
            }

            final List<NotificationChannel> channels = manager.getNotificationChannels();
            for (final NotificationChannel channel : channels) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }

            return true;
        } else {
            // Before API 26 only the app-wide switch is checked.
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

    public static void showNotification(Context context, String contentTitle, String text, String notifType) {
        // A push without a body arrives here with a null text and posts nothing.
        if( contentTitle == null || text == null || context == null || !areNotificationsEnabled(context) ) {
            return;
        }

        // A fixed channel id, so every notification shares one channel.
        String channelId = "totalbattle_notif_channel_id";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);

            // The channel is created only once, so its name keeps the contentTitle of the first
            // call, and later importance or vibration settings here have no effect on an existing
            // channel.
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
                notificationChannel = new NotificationChannel(channelId, contentTitle, importance);
                notificationChannel.enableVibration(true);
                // The first value is the delay before vibrating; after that come the vibrate and
                // pause lengths: wait 100 ms, vibrate 100 ms, pause 100 ms.
                notificationChannel.setVibrationPattern(new long[]{100, 100, 100});
                notificationManager.createNotificationChannel(notificationChannel);
                Log.d(TAG, "showNotification CREATE CHANNEL channelId:" + channelId);
            }
        }
        else{
            // Before API 26 the builder's priority and defaults take the place of channel
            // importance.
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setDefaults(Notification.DEFAULT_ALL);
        }

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher));
        builder.setSmallIcon(R.drawable.ic_notif_icon);
        builder.setAutoCancel(true);
        builder.setGroup("DEFAULT_GROUP");
        builder.setTicker(text);

        // The layout always shows the app name as the title; contentTitle is used only as the
        // channel name.
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_small);
        contentView.setTextViewText(R.id.title, context.getString(R.string.app_name));
        contentView.setTextViewText(R.id.text, text);

        builder.setCustomContentView(contentView);

        // Tapping sends a broadcast to NotificationOpenReceiver, and swiping away sends one to
        // NotificationDismissReceiver; both carry the type.
        builder.setContentIntent(createNotificationIntent(context, notifType, NotificationOpenReceiver.class));
        builder.setDeleteIntent(createNotificationIntent(context, notifType,  NotificationDismissReceiver.class));

        // A random id posts every notification separately instead of replacing an earlier one.
        notificationManager.notify(generateUniqueId(), builder.build());

        wakeUpScreen(context);

        RubensAnalytics.onNotification(context, notifType, Action.SHOW);
    }

    private static PendingIntent createNotificationIntent(Context context, String notificationType, Class<?> receiver) {
        final Intent intent = new Intent(context, receiver);
        intent.putExtra("notification_type", notificationType);

        // Each type has its own request code, so a notification of another type does not get the
        // earlier pending intent with that type's extras.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // A null type gets request code 0 from Objects.hashCode. The open and dismiss intents name
        // different receivers, so they stay distinct even though they share a request code.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Objects.hashCode(notificationType), intent, flags);

        return pendingIntent;
    }

    private static int generateUniqueId() {
        // Reduces the 128-bit random UUID to an int through hashCode.
        return UUID.randomUUID().hashCode();
    }

    private static void wakeUpScreen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // isInteractive exists from API 20; older versions fall back to isScreenOn.
        boolean isScreenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();

        if (!isScreenOn) {
            // ACQUIRE_CAUSES_WAKEUP makes the dim lock turn the screen on instead of only keeping
            // it on.
            @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    context.getString(R.string.app_name) + "::MyWakelockTag");

            // The 1500 ms timeout releases the lock by itself, so no release call is needed.
            wakeLock.acquire(1500);
        }
    }
}
