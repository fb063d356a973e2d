/*
 * Checks that each of NativeLogger's three levels reaches its own callback with tag and message,
 * only once posted work runs, and that a call with a null activity is dropped. The shadow records
 * each callback as level, tag and message in a static list.
 */
package org.norvanex.cpp.Helpers;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.norvanex.cpp.AppActivityTestCase;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = NativeLoggerTest.ShadowNativeLogger.class)
public class NativeLoggerTest extends AppActivityTestCase {

    @Implements(NativeLogger.class)
    public static class ShadowNativeLogger {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void processLogInfo(String tag, String message) {
            calls.add("info " + tag + ": " + message);
        }

        @Implementation
        protected static void processLogWarning(String tag, String message) {
            calls.add("warning " + tag + ": " + message);
        }

        @Implementation
        protected static void processLogError(String tag, String message) {
            calls.add("error " + tag + ": " + message);
        }
    }

    @Test
    public void eachLevelReachesItsNativeOnTheGlThread() {
        launch();
        // Clears whatever launch logged, so only the four calls below are compared.
        ShadowNativeLogger.calls.clear();

        NativeLogger.logInfo("Store", "opened", activity);
        NativeLogger.logWarning("Store", "slow", activity);
        NativeLogger.logError("Store", "failed", activity);
        NativeLogger.logError("Store", "dropped", null);
        // Nothing is delivered during the calls themselves; they wait for idle() to run the posted
        // work.
        assertEquals(List.of(), ShadowNativeLogger.calls);
        idle();

        // Three entries in call order; the error passed a null activity never arrives.
        assertEquals(List.of("info Store: opened", "warning Store: slow", "error Store: failed"),
                ShadowNativeLogger.calls);
    }
}
