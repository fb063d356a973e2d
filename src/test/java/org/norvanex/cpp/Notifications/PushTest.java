/*
 * Checks the push token flow and incoming push messages through FcmPushNotificationsService and
 * PushProviderApi. Both shadows add to one static calls list, cleared before each test, recording
 * the native token callback and the provider's start notice. The support SDK's stored token is
 * read by reflection from its private static fields, and test messages are built from key and
 * value strings into RemoteMessage bundles. Other tests cover which messages Braze takes, when
 * notifications count as enabled, and that the provider starts only once the activity exists.
 */
package org.norvanex.cpp.Notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.braze.Braze;
import com.elmeren.sdk.android.ElmerenSdk;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.norvanex.cpp.AppActivityTestCase;
import org.norvanex.cpp.ElmerenApi;
import org.norvanex.cpp.PushProviderApi;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Config(shadows = {PushTest.ShadowFcmPushNotificationsService.class, PushTest.ShadowPushProviderApi.class})
public class PushTest extends AppActivityTestCase {

    // Shared by both shadows, so one list shows the order of the native calls across them.
    static final List<String> calls = new ArrayList<>();

    @Implements(FcmPushNotificationsService.class)
    public static class ShadowFcmPushNotificationsService extends ShadowService {
        @Implementation
        protected static void onRequestFcmToken(String token) {
            calls.add("token " + token);
        }
    }

    @Implements(PushProviderApi.class)
    public static class ShadowPushProviderApi {
        @Implementation
        protected static void onStarted() {
            calls.add("started");
        }
    }

    @Before
    public void clearCalls() {
        calls.clear();
    }

    /** What ElmerenSdk keeps of the push token it was given. */
    private static String supportPushToken() throws Exception {
        // Both fields are private statics, so they are opened with reflection and read with a null
        // instance.
        Field token = ElmerenSdk.class.getDeclaredField("pushToken");
        Field type = ElmerenSdk.class.getDeclaredField("pushTokenType");
        token.setAccessible(true);
        type.setAccessible(true);
        // Formatted as "type token", for example "fcm abc" for a token abc given through FCM.
        return type.get(null) + " " + token.get(null);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void requestFcmTokenHandsTheTokenToNativeAndSupport() throws Exception {
        launch();
        FcmPushNotificationsService.requestFcmToken();
        idle();

        // The token the library hands out; the service must pass on this same value.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(List.of("token " + token), calls);
        assertEquals("fcm " + token, supportPushToken());
    }

    @Test
    public void newTokenGoesToSupportUninstallTrackingAndGetNewToken() throws Exception {
        launch();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Launch may start other services first; the loop skips them until it reaches the
        // messaging event intent that carries the new token.
        Intent event = shadowOf(activity.getApplication()).getNextStartedService();
        while (!"com.google.firebase.MESSAGING_EVENT".equals(event.getAction())) {
            event = shadowOf(activity.getApplication()).getNextStartedService();
        }

        // Starting the service with that intent runs its new-token handling.
        Robolectric.buildService(FcmPushNotificationsService.class, event).create().startCommand(0, 1);

        assertEquals("fcm " + token, supportPushToken());
        assertEquals(token, AppsFlyerLib.getInstance().getUninstallToken());
        assertEquals(token, FcmPushNotificationsService.getNewToken());
    }

    private static RemoteMessage message(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments are taken in pairs, key then value; an odd count would fail on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    @Test
    public void brazeClaimsItsMessagesAndSupportShowsItsOwn() {
        launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The support SDK and its notifications are set up before any of its messages can be
        // shown.
        ElmerenApi.initialize("support-app-token", "en");
        ElmerenApi.initializeNotification();
        idle();
        FcmPushNotificationsService service = Robolectric.buildService(FcmPushNotificationsService.class).create().get();

        // The "_ab" key marks the message as Braze's, so nothing is posted even though it also
        // names the support source.
        service.onMessageReceived(message("_ab", "true", "source", "elmeren", "id", "m-1", "title", "Sale"));
        assertEquals(List.of(), shadowOf(notificationManager()).getAllNotifications());

        // Without that key the support SDK posts the message, using its title and body.
        service.onMessageReceived(message("source", "elmeren", "id", "m-2", "title", "Support", "body", "We answered"));
        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Support", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("We answered", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationsCountAsEnabledUntilTurnedOffOrAChannelIsMuted() {
        // Before launch the check reports false.
        assertFalse(FcmPushNotificationsService.getAreNotificationsEnabled());
        launch();
        assertTrue(FcmPushNotificationsService.getAreNotificationsEnabled());

        notificationManager().createNotificationChannel(
                new NotificationChannel("muted", "Muted", NotificationManager.IMPORTANCE_NONE));
        // One channel with no importance is enough for notifications to count as off.
        assertFalse(FcmPushNotificationsService.getAreNotificationsEnabled());
        notificationManager().deleteNotificationChannel("muted");
        shadowOf(notificationManager()).setNotificationsEnabled(false);
        assertFalse(FcmPushNotificationsService.getAreNotificationsEnabled());
    }

    @Test
    public void pushProviderStartEnablesAndConfiguresBraze() {
        // Before launch the call does nothing: no start notice, and Braze stays off.
        PushProviderApi.start("braze-api-key", "sdk.braze.test", "player@example.com", "signature");
        idle();
        assertEquals(List.of(), calls);
        launch();
        // Launch alone doesn't enable Braze; only the start call does.
        assertFalse(Braze.isEnabled());

        PushProviderApi.start("braze-api-key", "sdk.braze.test", "player@example.com", "signature");
        idle();

        assertTrue(Braze.isEnabled());
        Braze braze = Braze.getInstance(activity);
        assertEquals("braze-api-key", braze.getConfig().getApiKey());
        assertEquals("sdk.braze.test", braze.getConfig().getCustomEndpoint());
        assertEquals("player@example.com", braze.getUserId());
        // Start also creates the Braze channel, with high importance and a sound from the app's
        // raw resources.
        NotificationChannel channel = notificationManager().getNotificationChannel("totalbattle_braze_notif_channel_id");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Uri.parse("android.resource://com.totalbattle/raw/push_notification_sound_chest"), channel.getSound());
        // The start notice reaches native code only after this start has taken effect.
        assertEquals(List.of("started"), calls);
    }
}
