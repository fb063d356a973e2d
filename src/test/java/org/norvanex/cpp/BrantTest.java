/*
 * Checks that Brant.processDeeplink hands the service URL and the pairing code to its native
 * method unchanged and in that order; ShadowBrant replaces that method with a recorder.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrantTest.ShadowBrant.class)
public class BrantTest {

    @Implements(Brant.class)
    public static class ShadowBrant {
        /**
         * Static and kept across tests, so the test clears it before the call.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void nativeProcessDeeplink(String serviceURL, String pairingCode) {
            // Both arguments are joined with one space, so a single string records their order.
            calls.add(serviceURL + " " + pairingCode);
        }
    }

    @Test
    public void processDeeplinkHandsBothValuesToNative() {
        ShadowBrant.calls.clear();
        Brant.processDeeplink("https://service.test", "1234");
        assertEquals(List.of("https://service.test 1234"), ShadowBrant.calls);
    }
}
