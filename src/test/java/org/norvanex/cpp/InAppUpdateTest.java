/*
 * Tests InAppUpdate's start-up availability report, the immediate update flow with its cancel
 * result, and the flexible download path. @Before takes the manager from AppUpdateManagerFactory
 * and offers a flexible update; tests may offer an immediate one instead before launch. The shadow
 * records setState, onCancel and onUpdateLoaded in one static list, cleared after launch where the
 * start-up report would get in the way.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = InAppUpdateTest.ShadowInAppUpdate.class)
public class InAppUpdateTest extends AppActivityTestCase {

    /**
     * Request code used both to answer the immediate flow through onActivityResult and to check
     * the started intent sender.
     */
    private static final int REQUEST_CODE_APP_UPDATE = 100;

    @Implements(InAppUpdate.class)
    public static class ShadowInAppUpdate {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void setState(String msg) {
            calls.add("state " + msg);
        }

        @Implementation
        protected static void onCancel() {
            calls.add("cancel");
        }

        @Implementation
        protected static void onUpdateLoaded() {
            calls.add("loaded");
        }
    }

    private AppUpdateManager store;

    @Before
    public void storeOffersUpdate() {
        ShadowInAppUpdate.calls.clear();
        // The tests steer InAppUpdate through this manager, so its update info must be set before
        // launch reads it.
        store = AppUpdateManagerFactory.create(null);
        store.setAppUpdateInfo(new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, AppUpdateType.FLEXIBLE));
    }

    @Test
    public void startReportsWhichUpdatesAreAvailable() {
        launch();

        // Availability is reported once at start as JSON with both flags; with only FLEXIBLE
        // offered, immediate is false.
        assertEquals(List.of("state {\"immediateUpdateAvailable\":false,\"flexibleUpdateAvailable\":true}"),
                ShadowInAppUpdate.calls);
    }

    @Test
    public void cancelledUpdateFlowReachesOnCancel() {
        store.setAppUpdateInfo(new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, AppUpdateType.IMMEDIATE));
        launch();
        ShadowInAppUpdate.calls.clear();

        InAppUpdate.startImmediateUpdate();
        // RESULT_OK for the update request reports nothing; only RESULT_CANCELED below reaches
        // onCancel.
        activity.onActivityResult(REQUEST_CODE_APP_UPDATE, Activity.RESULT_OK, null);
        idle();
        assertEquals(List.of(), ShadowInAppUpdate.calls);

        InAppUpdate.startImmediateUpdate();
        activity.onActivityResult(REQUEST_CODE_APP_UPDATE, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(List.of("cancel"), ShadowInAppUpdate.calls);
    }

    @Test
    public void updateFlowStartsFromTheRecreatedActivity() {
        store.setAppUpdateInfo(new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, AppUpdateType.IMMEDIATE));
        launch();
        // After recreate the flow must start from the new activity, controller.get(), which is
        // where the intent sender request is checked.
        controller.recreate();

        InAppUpdate.startImmediateUpdate();

        assertEquals(REQUEST_CODE_APP_UPDATE, shadowOf(controller.get()).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void downloadedFlexibleUpdateReachesOnUpdateLoadedAndInstalls() {
        launch();
        ShadowInAppUpdate.calls.clear();

        InAppUpdate.startFlexibleUpdate();
        // Finishing the download is what leads to onUpdateLoaded once idle() runs.
        store.finishFlexibleDownload();
        idle();

        assertEquals(List.of("loaded"), ShadowInAppUpdate.calls);
        // Called after the loaded report; passing only requires it to run without throwing.
        InAppUpdate.installFlexibleUpdate();
    }

    @Test
    public void flexibleUpdateFinishedAfterTheGameCameBackReachesOnUpdateLoadedOnce() {
        launch();
        ShadowInAppUpdate.calls.clear();

        InAppUpdate.startFlexibleUpdate();
        // A full stop and restart falls between start and download, yet the finished download must
        // be reported exactly once.
        controller.pause().stop().restart().start().resume();
        store.finishFlexibleDownload();
        idle();

        assertEquals(List.of("loaded"), ShadowInAppUpdate.calls);
    }
}
