/*
 * Checks the runtime request for the notification permission and what it reports to native code.
 * ShadowNotificationsManager records the two native logging methods in a static list instead of
 * running them. One test answers the system dialog through onRequestPermissionsResult and expects
 * both logs in order; the other grants the permission first and expects no request and no logging
 * at all.
 */
package org.norvanex.cpp.Notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.norvanex.cpp.AppActivityTestCase;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Config(shadows = NotificationsManagerTest.ShadowNotificationsManager.class)
public class NotificationsManagerTest extends AppActivityTestCase {

    @Implements(NotificationsManager.class)
    public static class ShadowNotificationsManager {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void logShowRequestPermission() {
            calls.add("request shown");
        }

        @Implementation
        protected static void logSetPermissionState(boolean state) {
            calls.add("granted " + state);
        }
    }

    @Test
    public void asksForThePermissionAndReportsTheAnswer() {
        launch();
        // Cleared after launch so that nothing logged during start-up is counted.
        ShadowNotificationsManager.calls.clear();

        NotificationsManager.requestPushNotificationsPermissions();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The test expects code 998, and the answer is then delivered with that same code.
        assertEquals(998, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // Delivers the user's answer the way the system would once the dialog is closed.
        activity.onRequestPermissionsResult(998, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();

        assertEquals(List.of("request shown", "granted true"), ShadowNotificationsManager.calls);
    }

    @Test
    public void asksNothingOnceGranted() {
        launch();
        // With the permission already held, the request is skipped before any logging happens.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowNotificationsManager.calls.clear();

        NotificationsManager.requestPushNotificationsPermissions();
        idle();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(List.of(), ShadowNotificationsManager.calls);
    }
}
