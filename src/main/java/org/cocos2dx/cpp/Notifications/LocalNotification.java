/*
 * Schedules and cancels game-requested local notifications with AlarmManager and posts them when
 * the alarm broadcast arrives. start stores the activity in one static instance, and each
 * scheduling call returns silently until that has happened. Scheduling and cancelling both build
 * the broadcast through getPendingIntent with the same id, which is what lets a cancel find the
 * scheduled alarm. When an alarm fires, onReceive reads the text and type extras and passes them,
 * with the app name as the title, to NotificationsUtils.showNotification. onResume clears every
 * notification the app has posted.
 */
package org.cocos2dx.cpp.Notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.totalbattle.R;

import java.util.Calendar;

import org.cocos2dx.cpp.AppActivity;

public class LocalNotification extends BroadcastReceiver {

    /**
     * Extra keys written by getPendingIntent and read back by onReceive; both sides must use the
     * same names.
     */
    static final String intentExtraMessage  = "notification_message";
    static final String intentExtraType     = "notification_type";
    static final String TAG = "LocalNotification";
    /**
     * Package-private, so NotificationsUtils.start can also set it on the LocalNotification it
     * creates.
     */
    AppActivity mActivity = null;
    private static LocalNotification mInstance;

    public static void start(AppActivity activity){
        if(mInstance == null) {
            mInstance = new LocalNotification();
            mInstance.mActivity = activity;
        }
    }

    public static void showLocalNotification(String text, int seconds, String notifType, int notifId) {
        if(mInstance == null) {
            return;
        }

        AlarmManager am = (AlarmManager)mInstance.mActivity.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = getPendingIntent(text, notifType, notifId);

        // The trigger time is wall-clock now plus the delay: with seconds = 3600 the alarm is set
        // one hour ahead, and with 0 it is set for the current moment.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        c.add(Calendar.SECOND, seconds);

        // From API 23 setAndAllowWhileIdle lets the alarm fire while the device is in Doze;
        // RTC_WAKEUP wakes the device in either branch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        }
        else{
            am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        }
    }

    /**
     * Only id selects the alarm, because PendingIntent matching ignores extras; caption and type
     * need not equal the values used when scheduling.
     */
    public static void cancelLocalNotification(String caption, String type, int id) {
        if(mInstance == null) {
            return;
        }

        PendingIntent pi = getPendingIntent(caption,type,id);
        AlarmManager am = (AlarmManager)mInstance.mActivity.getSystemService(Context.ALARM_SERVICE);
        // Removes the pending alarm; the following pi.cancel also invalidates the PendingIntent
        // itself, so the next getBroadcast for this id creates a new one.
        am.cancel(pi);
        pi.cancel();
    }

    private static PendingIntent getPendingIntent(String text, String type, int id) {
        // An explicit intent aimed at this receiver class, so the alarm is delivered to onReceive.
        Intent alarmIntent = new Intent(mInstance.mActivity.getApplicationContext(), LocalNotification.class);
        alarmIntent.putExtra(intentExtraMessage, text);
        alarmIntent.putExtra(intentExtraType, type);

        // From API 23 the PendingIntent is marked immutable; Android 12 and later reject one with
        // no mutability flag. A rescheduled id gets this text and type.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT;
        // The id is the request code, so distinct ids give independent alarms, while scheduling
        // the same id again replaces the earlier alarm's time instead of adding a second alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mInstance.mActivity.getApplicationContext(), id, alarmIntent, flags);

        return pendingIntent;
    }

    public static void onResume() {
        if(mInstance == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager)mInstance.mActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears all of the app's notifications, pushed ones included, not only those posted by
        // this class.
        notificationManager.cancelAll();
    }

    public static void onPause() {
    }

    public static void onDestroy() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both are checked because each is needed below to read extras and resources.
        if(context == null || intent == null) {
            return;
        }

        String notificationType     = intent.getStringExtra(intentExtraType);
        String notificationContent  = intent.getStringExtra(intentExtraMessage);

        // The title is always the app name; a missing message extra means showNotification posts
        // nothing.
        NotificationsUtils.showNotification(context, context.getString(R.string.app_name), notificationContent, notificationType);
    }
}
