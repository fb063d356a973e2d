/*
 * Checks that InstallReferrerReceiver keeps the referrer extra of an INSTALL_REFERRER broadcast,
 * and that a later broadcast without the extra resets it to an empty string.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {

    @Test
    public void keepsTheReferrerOfTheInstallBroadcast() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"));
        // Broadcasts are delivered on the main looper, so it is idled before the referrer is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=store", InstallReferrerReceiver.getReferrer());

        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", InstallReferrerReceiver.getReferrer());
    }
}
