/*
 * Checks local notifications from scheduling to posting, and the analytics events they produce.
 * Tests schedule through LocalNotification, which sets an AlarmManager alarm. They then stop the
 * activity, fire the alarm on the shadow and idle the looper, so the posted notification can be
 * read from the shadow NotificationManager. notificationEvents turns the Firebase "notification"
 * events into "action type" strings, so each test can compare the whole run of show, dismiss and
 * open reports.
 */
package org.norvanex.cpp.Notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.totalbattle.R;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.Notifications.NotificationView;
import org.junit.Test;
import org.norvanex.cpp.AppActivity;
import org.norvanex.cpp.AppActivityTestCase;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

public class LocalNotificationTest extends AppActivityTestCase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Keeps only the events named "notification", dropping the other analytics the game logs
     * during launch.
     */
    private List<String> notificationEvents() {
        List<String> events = new ArrayList<>();
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(activity).getLoggedEvents()) {
            if (event.first.equals("notification")) {
                events.add(event.second.getString("action") + " " + event.second.getString("type"));
            }
        }
        return events;
    }

    /** Schedules a notification, sends the game to the background and fires the alarm. */
    private Notification postInTheBackground() {
        launch();
        // Read before scheduling so the expected trigger time is the delay added to this instant.
        long now = ShadowSystem.currentTimeMillis();
        // The delay is in seconds, so 60 becomes 60_000 ms in the trigger time; 3 is the id that
        // the other tests also schedule under.
        LocalNotification.showLocalNotification("Your troops are ready", 60, "troops_ready", 3);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(now + 60_000, alarm.getTriggerAtMs());

        // The alarm posts only while the game is in the background, so the activity is paused and
        // stopped first.
        controller.pause().stop();
        alarms().fireAlarm(alarm);
        // Lets the work started by the alarm finish before the notifications are read.
        idle();
        assertEquals(1, posted().size());
        return posted().get(0);
    }

    @Test
    public void alarmInTheBackgroundPostsTheNotificationAndResumingClearsIt() {
        Notification notification = postInTheBackground();

        assertEquals("totalbattle_notif_channel_id", notification.getChannelId());
        assertEquals(R.layout.notification_small, notification.contentView.getLayoutId());
        assertEquals("Your troops are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        // A tap opens AppActivity with the type in an extra, which the game then reports as an
        // open.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("troops_ready", open.getStringExtra("notification_type"));
        assertEquals(List.of("show troops_ready"), notificationEvents());

        // Bringing the game back removes the posted notification.
        controller.restart().resume();
        assertEquals(List.of(), posted());
    }

    @Test
    public void dismissingTheNotificationIsReported() throws Exception {
        Notification notification = postInTheBackground();

        // Sends the delete intent, as the system does when the user swipes the notification away.
        notification.deleteIntent.send();
        idle();

        assertEquals(List.of("show troops_ready", "dismiss troops_ready"), notificationEvents());
    }

    @Test
    public void alarmPostsNothingInTheForegroundOrWithNotificationsOff() {
        launch();
        // Zero delay, and the activity is still resumed, so the fired alarm posts nothing.
        LocalNotification.showLocalNotification("Your troops are ready", 0, "troops_ready", 3);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        assertEquals(List.of(), posted());

        controller.pause().stop();
        // With notifications off at the system level, nothing is posted even in the background.
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        LocalNotification.showLocalNotification("Your troops are ready", 0, "troops_ready", 3);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        assertEquals(List.of(), posted());
    }

    @Test
    public void reschedulingTheSameIdShowsTheNewText() {
        launch();
        LocalNotification.showLocalNotification("Your troops are ready", 60, "troops_ready", 3);
        // Same id 3, so this replaces the first alarm; only the second text and type are shown and
        // reported.
        LocalNotification.showLocalNotification("Your builders are free", 60, "builders_free", 3);
        controller.pause().stop();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();

        assertEquals("Your builders are free", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of("show builders_free"), notificationEvents());
    }

    /** The older notification view: each tag keeps its own key, and a tap opens the game, which reports it. */
    @Test
    public void notificationViewKeepsEachTagsKeyAndTheTapOpensTheGame() {
        launch();
        controller.pause().stop();
        // The first call passes no key, so its reports use the tag; the second call passes one.
        NotificationView.showNotificaion(activity, "Total Battle", "Your city is under attack", "attack", NotificationView.Type.REMOTE);
        NotificationView.showNotificaion(activity, "Total Battle", "New mail", "mail", NotificationView.Type.REMOTE, "mail_key");

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification is posted under its own tag with id 1, so the two don't replace each
        // other.
        Notification mail = shadowOf(manager).getNotification("mail", 1);
        assertEquals("mail_key", shadowOf(mail.deleteIntent).getSavedIntent().getStringExtra("notification_key"));
        // Android 12 and later reject a pending intent with no mutability flag.
        assertTrue(shadowOf(mail.contentIntent).isImmutable() && shadowOf(mail.deleteIntent).isImmutable());
        Intent open = shadowOf(shadowOf(manager).getNotification("attack", 1).contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        // The open report uses the tag, while the mail's show report used its key, as the event
        // list shows.
        controller.restart().resume().newIntent(open);
        assertEquals(List.of("show attack", "show mail_key", "open attack"), notificationEvents());
    }

    @Test
    public void cancelLocalNotificationRemovesTheAlarm() {
        launch();
        LocalNotification.showLocalNotification("Your troops are ready", 60, "troops_ready", 3);
        // Cancels with the same text, type and id that were used to schedule.
        LocalNotification.cancelLocalNotification("Your troops are ready", "troops_ready", 3);

        assertEquals(List.of(), alarms().getScheduledAlarms());
    }
}
