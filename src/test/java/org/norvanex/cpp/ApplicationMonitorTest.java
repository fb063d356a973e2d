/*
 * Checks the static queries and callbacks of ApplicationMonitor under Robolectric, after launch()
 * has started the activity. System services are primed through their shadows: memory info, display
 * density, file system stats and the active network. The monitor's answers are then compared with
 * what those inputs imply. Its native entry points are replaced by ShadowApplicationMonitor, which
 * records call names in order, so broadcasts and memory trims are checked as the sequence of
 * native calls they cause.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@Config(shadows = ApplicationMonitorTest.ShadowApplicationMonitor.class)
public class ApplicationMonitorTest extends AppActivityTestCase {

    @Implements(ApplicationMonitor.class)
    public static class ShadowApplicationMonitor {
        /**
         * Static, so it outlives a single test; a test that asserts on it must clear it first.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void onConnectNative() {
            calls.add("connect");
        }

        @Implementation
        protected static void onDisconnectNative() {
            calls.add("disconnect");
        }

        @Implementation
        protected static void onTrimMemoryNative() {
            calls.add("trimMemory");
        }
    }

    private static final long MB = 1024L * 1024L;

    private static NetworkInfo connected(int type) {
        // Builds a NetworkInfo that is connected and available for the given network type.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void reportsMemoryScreenAndStorageInMegabytes() {
        launch();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // The extra 1000 bytes check that byte counts are cut down to whole megabytes: 1536 MB
        // plus 1000 bytes must still read 1536.
        memory.availMem = 1536 * MB + 1000;
        memory.totalMem = 4096 * MB;
        memory.threshold = 216 * MB;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        // Both axes carry fractions, so the expected whole 420 pins down how getDpi turns the
        // density into an int.
        display.setXdpi(420.5f);
        display.setYdpi(421.2f);
        // The arguments are block count, free blocks and available blocks for the data directory.
        // Only the available count fits the expected space: with the shadow's 4096-byte blocks,
        // 393344 blocks are 393344 / 256 = 1536.5 MB, while the 500000 free blocks would give
        // 1953.125.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 393344);

        assertEquals(1536, ApplicationMonitor.getFreeMemorySize());
        assertEquals(4096, ApplicationMonitor.getTotalMemorySize());
        assertEquals(216, ApplicationMonitor.getThreshold());
        // No occupied size is primed, so only its sign is checked.
        assertTrue(ApplicationMonitor.getOccupiedMemorySize() >= 0);
        assertEquals(420, ApplicationMonitor.getDpi());
        assertEquals(1536.5, ApplicationMonitor.getHDAvailableSpaceInMb(), 0.0);
    }

    @Test
    public void tellsConnectionAndWiFiApart() {
        launch();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        assertTrue(ApplicationMonitor.hasConnection());
        assertTrue(ApplicationMonitor.hasWiFiConnection());

        // With no active network both checks must answer false, even though the Wi-Fi capabilities
        // set above are still registered.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(ApplicationMonitor.hasConnection());
        assertFalse(ApplicationMonitor.hasWiFiConnection());
    }

    private static boolean networkStateReceiverRegistered() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(registered ->
                registered.broadcastReceiver instanceof NetworkStateReceiver
                        && registered.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void connectivityBroadcastsAndMemoryTrimsReachNative() {
        // The receiver is registered by launching the activity, not before it.
        assertFalse(networkStateReceiverRegistered());
        launch();
        assertTrue(networkStateReceiverRegistered());
        // Launching may already have reached native, so the record is cleared before the
        // broadcasts.
        ShadowApplicationMonitor.calls.clear();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(connectivity).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE));
        // Each broadcast is followed by idle() so the receiver runs before the next state is set:
        // a mobile connection gives connect, and no active network gives disconnect.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // The trim is not passed on at once: right after the call only the two network calls are
        // recorded, and trimMemory appears only after the main looper has run.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(List.of("connect", "disconnect"), ShadowApplicationMonitor.calls);
        idle();

        assertEquals(List.of("connect", "disconnect", "trimMemory"), ShadowApplicationMonitor.calls);
    }
}
