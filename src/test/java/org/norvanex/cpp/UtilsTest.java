package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void changesCase() {
        assertEquals("total battle", Utils.toLowerCase("Total Battle"));
        assertEquals("TOTAL BATTLE", Utils.toUpperCase("Total Battle"));
    }

    @Test
    public void reportsTheSystemVersion() {
        assertEquals(35, Utils.getOSVersionCode());
        assertEquals(Build.VERSION.RELEASE, Utils.getOSVersion());
    }

    @Test
    public void deviceNameNamesTheMakerOnce() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("Acme X1");
        assertEquals("Acme X1", Utils.getDeviceName());
        assertEquals("Acme", Utils.getManufacturerName());

        ShadowBuild.setModel("Z9");
        assertEquals("Acme Z9", Utils.getDeviceName());
    }

    @Test
    public void noPointerDeviceMeansNoMouse() {
        assertEquals(1, Utils.getMouseState());
    }
}
