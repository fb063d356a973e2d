/*
 * Checks the app and device facts that Application reports, and that systemRestart relaunches the
 * game through ProcessPhoenix, both after launch() has started the activity.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.jakewharton.processphoenix.PhoenixActivity;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class ApplicationTest extends AppActivityTestCase {

    @Test
    public void reportsTheAppAndTheDevice() throws Exception {
        launch();
        // The Android id is written after launch, so the expected value shows that
        // getDeviceIdentifier reads it at call time.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

        assertEquals("com.totalbattle", Application.getBundleId());
        assertEquals(installed.versionName, Application.getVersionName());
        assertEquals(installed.getLongVersionCode(), Application.getVersionCode());
        assertEquals(2, Application.getBuildTarget());
        assertEquals("9774d56d682e549c", Application.getDeviceIdentifier());
        assertFalse(Application.didCrashInLastSession());
        String uuid = Application.generateUuidString();
        // Parsing the string and printing it back must give the same text, so it is a canonical
        // lowercase UUID; a second call must give a different one.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertNotEquals(uuid, Application.generateUuidString());
    }

    @Test
    public void systemRestartRelaunchesTheGameThroughPhoenix() {
        launch();
        Application.systemRestart();

        // systemRestart must start PhoenixActivity, which has to resolve through the package
        // manager, and pass AppActivity as the first intent to start again.
        Intent phoenix = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(PhoenixActivity.class.getName(), phoenix.getComponent().getClassName());
        assertNotNull(activity.getPackageManager().resolveActivity(phoenix, 0));
        List<Intent> restart = phoenix.getParcelableArrayListExtra("phoenix_restart_intents", Intent.class);
        assertEquals(AppActivity.class.getName(), restart.get(0).getComponent().getClassName());
    }
}
