package org.norvanex.cpp.Notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.totalbattle.R;

import java.util.Calendar;

import org.norvanex.cpp.AppActivity;

/**
 * Schedules local notifications with AlarmManager and receives the alarm broadcast itself. A
 * notification is shown only while the app is in the background.
 */
public class LocalNotification extends BroadcastReceiver{

    static final String TAG = "LocalNotification";
    static final String intentExtraType = "notification_type";
    static final String intentExtraMessage = "notification_message";

    private static LocalNotification mInstance = null;
    /**
     * A process-level flag set by onResume and onPause. It starts false in a fresh process.
     */
    private static boolean isAppForeground = false;

    AppActivity mActivity = null;

    public static void start(AppActivity activity) {
        if (null == mInstance) {
            mInstance = new LocalNotification();
            mInstance.mActivity = activity;
        }
    }

    public static void onDestroy ()
    {

    }

    /**
     * Show local notification with given parameters.
     * message - text to display
     * delaySeconds - delay in seconds, 0 for instant
     * typeStr - type of notification. string value
     * typeInt - type of notification. int value
     */
    public static void showLocalNotification(String message, int delaySeconds, String typeStr, int typeInt) {

        // Calls made before start are ignored.
        if (mInstance == null)
            return;

        Context context = mInstance.mActivity;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = getPendingIntent(message, typeStr, typeInt);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The delay is added to wall-clock time. setAndAllowWhileIdle is not exact, so the alarm
        // may fire later than asked.
        calendar.add(Calendar.SECOND, delaySeconds);

        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Cancel local notification with given parameters.
     * message - text to display
     * typeStr - type of notification. string value
     * typeInt - type of notification. int value
     */
    public static void cancelLocalNotification(String message, String typeStr, int typeInt) {

        if (mInstance == null)
            return;

        PendingIntent pendingIntent = getPendingIntent(message, typeStr,typeInt);
        Context context = mInstance.mActivity;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
        // Cancelling the PendingIntent too means the next getPendingIntent builds a fresh one with
        // new extras.
        pendingIntent.cancel();
    }

    /**
     * Extras do not take part in PendingIntent matching. The same typeInt therefore returns the
     * existing PendingIntent, with its extras updated to these, and scheduling it replaces the
     * earlier alarm.
     */
    private static PendingIntent getPendingIntent(String message, String typeStr,int typeInt) {

        Intent notificationIntent = new Intent(mInstance.mActivity.getApplicationContext(), LocalNotification.class);
        notificationIntent.putExtra(intentExtraMessage, message);
        notificationIntent.putExtra(intentExtraType, typeStr);

        return PendingIntent.getBroadcast(mInstance.mActivity.getApplicationContext(), typeInt, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Coming to the foreground clears every notification this app has shown.
     */
    public static void onResume()
    {
        isAppForeground = true;

        if (mInstance == null)
            return;

        Context context = mInstance.mActivity.getApplicationContext();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
    public static void onPause()
    {
        isAppForeground = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        // An alarm that fires in the foreground is dropped, not deferred.
        if (isAppForeground) {
            return;
        }

        String type = intent.getStringExtra(intentExtraType);
        String message = intent.getStringExtra(intentExtraMessage);
        NotificationsUtils.showNotification(context, context.getString(R.string.app_name), message, type);
    }
}
