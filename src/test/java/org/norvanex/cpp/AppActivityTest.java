/*
 * Drives AppActivity through launches, lifecycle steps, links, rotation and callbacks, and checks
 * which native and module entry points are reached. Each shadow class replaces one static entry
 * point and appends a line to natives instead, so a test compares the exact list of calls, which
 * also proves that none ran twice. The base class puts static state back before each test, and
 * clearNatives then empties the list.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.norvanex.cpp.Notifications.NotificationsManager;
import org.norvanex.cpp.Statistics.AFApi;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

@Config(shadows = {AppActivityTest.ShadowBrant.class, AppActivityTest.ShadowAFApi.class,
        AppActivityTest.ShadowApplicationMonitor.class, AppActivityTest.ShadowNotificationsManager.class,
        AppActivityTest.ShadowInAppUpdate.class})
public class AppActivityTest extends AppActivityTestCase {

    // Static because the replaced methods are static; emptied before each test so no calls carry
    // over.
    static final List<String> natives = new ArrayList<>();

    @Implements(Brant.class)
    public static class ShadowBrant {
        @Implementation
        protected static void nativeProcessDeeplink(String serviceURL, String pairingCode) {
            natives.add("brant " + serviceURL + " " + pairingCode);
        }
    }

    @Implements(AFApi.class)
    public static class ShadowAFApi {
        @Implementation
        protected static void processDeeplink(String uri) {
            natives.add("deeplink " + uri);
        }
    }

    @Implements(ApplicationMonitor.class)
    public static class ShadowApplicationMonitor {
        @Implementation
        protected static void onTrimMemoryNative() {
            natives.add("trimMemory");
        }
    }

    @Implements(NotificationsManager.class)
    public static class ShadowNotificationsManager {
        @Implementation
        protected static void logSetPermissionState(boolean state) {
            natives.add("permission " + state);
        }
    }

    @Implements(InAppUpdate.class)
    public static class ShadowInAppUpdate {
        @Implementation
        protected static void onCancel() {
            natives.add("update cancelled");
        }
    }

    @Before
    public void clearNatives() {
        natives.clear();
    }

    private static final String PAIRING_LINK =
            "totalbattle://pair-brant?serviceUrl=https%3A%2F%2Fbrant.test&pairingCode=4711";

    @Test
    public void lifecycleReachesTheModules() {
        launch();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1, new Notification());

        controller.pause();
        assertFalse(activity.isAppResumed());
        controller.resume();
        assertTrue(activity.isAppResumed());
        // Resuming AppActivity is expected to clear the app's shown notifications, so the one
        // posted before the pause is gone.
        assertEquals(0, shadowOf(notifications).size());

        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // Runs anything the activity posted, so a posted native call is counted as well.
        idle();
        assertEquals(List.of("trimMemory"), natives);

        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void pairingLinkAtLaunchReachesBrantAndAppsFlyerOnce() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(PAIRING_LINK));
        launch(link);
        // The pairing call happens during launch itself, with serviceUrl already decoded from
        // https%3A%2F%2Fbrant.test.
        assertEquals(List.of("brant https://brant.test 4711"), natives);
        // The activity clears the link from its intent, so a later look at the intent finds
        // nothing to process.
        assertNull(activity.getIntent().getData());

        // Lets two seconds of delayed main-looper work run before the next resume; after it the
        // deeplink call has been made exactly once.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        controller.pause().resume();

        assertEquals(List.of("brant https://brant.test 4711",
                "deeplink serviceUrl=https://brant.test&pairingCode=4711"), natives);
        // The query string was written as a referrer extra onto the very Intent object passed to
        // launch.
        assertEquals("serviceUrl=https://brant.test&pairingCode=4711", link.getStringExtra("referrer"));
    }

    @Test
    public void pairingLinkThroughNewIntentReachesBrantAndAppsFlyerOnce() {
        launch();
        controller.pause();
        // Here the link arrives through onNewIntent while paused; the expected calls match the
        // launch case.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PAIRING_LINK)));
        controller.resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        controller.pause().resume();

        assertEquals(List.of("brant https://brant.test 4711",
                "deeplink serviceUrl=https://brant.test&pairingCode=4711"), natives);
    }

    @Test
    public void rotationKeepsTheActivity() throws Exception {
        launch();
        int declared = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).configChanges;
        // Both orientation and screen size changes must be declared, or Robolectric recreates the
        // activity on rotation.
        assertEquals(ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE,
                declared & (ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE));

        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A width 100dp larger than the height gives a landscape-shaped screen that matches the
        // orientation.
        rotated.screenWidthDp = rotated.screenHeightDp + 100;
        controller.configurationChange(rotated);

        // The same instance surviving shows the change was handled in place.
        assertSame(activity, controller.get());
        assertFalse(activity.isDestroyed());
    }

    @Test
    public void openedNotificationIsReportedOnce() {
        launch(new Intent(Intent.ACTION_MAIN).putExtra("notification_type", "daily_bonus"));

        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(activity).getLoggedEvents();
        Bundle notification = events.stream().filter(e -> e.first.equals("notification")).findFirst().get().second;
        // The launch is logged as a notification event with action open and the extra's type.
        assertEquals("open", notification.getString("action"));
        assertEquals("daily_bonus", notification.getString("type"));
        // The extra is removed after logging, so reading the same intent again cannot log a second
        // open.
        assertFalse(activity.getIntent().hasExtra("notification_type"));
    }

    @Test
    public void notificationPermissionResultReachesNativeAndAnInterruptedRequestIsIgnored() {
        launch();
        activity.onRequestPermissionsResult(AppActivity.PERMISSIONS_REQUEST_POST_NOTIFICATIONS_STATE,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(AppActivity.PERMISSIONS_REQUEST_POST_NOTIFICATIONS_STATE,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        // An interrupted request comes back with empty arrays.
        activity.onRequestPermissionsResult(AppActivity.PERMISSIONS_REQUEST_POST_NOTIFICATIONS_STATE, new String[0], new int[0]);
        // An unrelated request code is ignored as well.
        activity.onRequestPermissionsResult(999, new String[0], new int[0]);
        idle();

        // Only the granted and denied results reach native code, in that order.
        assertEquals(List.of("permission true", "permission false"), natives);
    }

    @Test
    public void activityResultReachesTheModules() {
        launch();
        // Request code 100 with a cancelled result reaches InAppUpdate.onCancel, and no other
        // recorded entry point runs.
        activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
        idle();

        assertEquals(List.of("update cancelled"), natives);
    }
}
