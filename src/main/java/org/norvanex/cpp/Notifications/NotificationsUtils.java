/*
 * Builds and posts notifications on a single app channel, gated by areNotificationsEnabled. A tap
 * reopens AppActivity and a dismissal goes to NotificationDismissReceiver, and both intents carry
 * the notification type. Each notification shown is then recorded for analytics, and the screen is
 * briefly woken if it is off.
 */
package org.norvanex.cpp.Notifications;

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

import java.util.UUID;

import org.norvanex.cpp.AppActivity;
import org.norvanex.cpp.RubensAnalytics;

public class NotificationsUtils {
    private static final String TAG = "NotificationView";

    private static LocalNotification mInstance = null;

    AppActivity mActivity = null;

    public static void start(AppActivity activity) {
        if (null == mInstance) {
            mInstance = new LocalNotification();
            mInstance.mActivity = activity;
        }
    }

    /**
     * Clears all of the app's posted notifications; it does nothing until start has run.
     */
    public static void onResume()
    {
        if (mInstance == null)
            return;

        Context context = mInstance.mActivity.getApplicationContext();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * On API 26 and later it returns false when the app is blocked or when any single channel has
     * importance NONE, so blocking one channel counts as disabled.
     */
    public static boolean areNotificationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.areNotificationsEnabled()) {
                for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    public static void showNotification(Context context, String title, String pushText, String type) {

        // A null type must stop here because type.hashCode is used further down.
        if (title == null || pushText == null || type == null || context == null) {
            return;
        }

        if (!areNotificationsEnabled(context)) {
            return;
        }

        // Every notification shares this channel id. The channel takes its name from the title of
        // the first notification shown, and later titles do not rename it.
        String channelId = "totalbattle_notif_channel_id";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0
            // The channel is created only once, so any settings the user later changes on it
            // remain in place.
            if(notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 100, 100});
                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "showNotification CREATE CHANNEL channelId:" + channelId);
            }
        } else { // Android 7.1 or less
            // Devices without channels take their priority and defaults from each notification.
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        builder.setSmallIcon(com.raketa.rubens.R.drawable.ic_notif_icon);
        builder.setAutoCancel(true);
        builder.setGroup("DEFAULT_GROUP");

        // Text plus custom notification layout.
        builder.setTicker(pushText);
        builder.setContentTitle(title);
        builder.setContentText(pushText);
        // The custom layout always shows the app name, not the title argument.
        RemoteViews customLayout = new RemoteViews(context.getPackageName(), R.layout.notification_small);
        customLayout.setTextViewText(com.braze.R.id.title, context.getString(R.string.app_name));
        customLayout.setTextViewText(com.braze.R.id.text, pushText);
        builder.setCustomContentView(customLayout);

        // General stuff.
        PendingIntent openPendingIntent = createOpenActivityIntent(context, type);
        builder.setContentIntent(openPendingIntent);

        PendingIntent dismissPendingIntent =
                createNotificationIntent(context, type, NotificationDismissReceiver.class);
        builder.setDeleteIntent(dismissPendingIntent);

        // Build and show a local notification.
        notificationManager.notify(generateUniqueId(), builder.build());

        wakeUpScreen(context);

        // Measure analytics.
        RubensAnalytics.onNotification(context, type, Action.SHOW);
    }

    private static PendingIntent createOpenActivityIntent(Context context, String type) {
        Intent openIntent = new Intent(context, AppActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openIntent.putExtra(LocalNotification.intentExtraType, type);
        // The request code is type.hashCode, so notifications of the same type share one
        // PendingIntent.
        return PendingIntent.getActivity(context, type.hashCode(), openIntent,
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds a broadcast to clazz carrying the type; it is used here for dismissals.
     */
    private static PendingIntent createNotificationIntent(Context context, String type, Class<?> clazz) {
        Intent dismissIntent = new Intent(context, clazz);
        dismissIntent.putExtra(LocalNotification.intentExtraType, type);
        return PendingIntent.getBroadcast(context, type.hashCode(), dismissIntent,
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Briefly turns the screen on if the device is not interactive.
     */
    private static void wakeUpScreen(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isInteractive()) {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK,
                    context.getString(R.string.app_name) + "::MyWakelockTag");

            // The wake lock releases itself after 1500 ms.
            wakeLock.acquire(1500);
        }
    }

    /**
     * A random id means each notification is added rather than replacing an earlier one.
     */
    private static int generateUniqueId() {
        return UUID.randomUUID().hashCode();
    }

    /**
     * Passed to RubensAnalytics.onNotification to label the event.
     */
    public enum Action {
        SHOW,
        OPEN,
        DISMISS
    }
}
