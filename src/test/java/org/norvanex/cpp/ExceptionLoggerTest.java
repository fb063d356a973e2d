/*
 * Tests that ExceptionLogger writes messages to the Android log under its TAG and passes typed
 * custom keys to Crashlytics. It also checks that onLogException records one exception per
 * message, with the class picked from the message and the message kept.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ExceptionLoggerTest extends AppActivityTestCase {

    private static List<Throwable> recorded() {
        return FirebaseCrashlytics.getInstance().getRecordedExceptions();
    }

    @Test
    public void messageIsLoggedAndKeysReachCrashlytics() {
        launch();
        // The log is cleared after launch, so only the message logged below appears under the tag.
        ShadowLog.clear();

        ExceptionLogger.logMessage("scene loaded");
        ExceptionLogger.setBool("tutorial", true);
        ExceptionLogger.setInt("level", 7);
        ExceptionLogger.setDouble("fps", 59.5);
        ExceptionLogger.setString("scene", "map");

        assertEquals(List.of("scene loaded"), ShadowLog.getLogsForTag(ExceptionLogger.TAG).stream()
                .map(item -> item.msg).collect(Collectors.toList()));
        assertEquals(Map.of("tutorial", true, "level", 7, "fps", 59.5, "scene", "map"),
                FirebaseCrashlytics.getInstance().getCustomKeys());
    }

    @Test
    public void eachMessageRecordsTheOneExceptionItNames() {
        launch();
        for (String message : List.of("test", "onMapClickAtomPortal", "onUnzip", "other")) {
            ExceptionLogger.onLogException(message);
        }

        // Known messages map to their own class, for example "onUnzip" to OnUnzipException, while
        // an unknown one such as "other" falls back to plain Exception.
        assertEquals(List.of("TestException", "OnMapClickAtomPortalException", "OnUnzipException", "Exception"),
                recorded().stream().map(e -> e.getClass().getSimpleName()).collect(Collectors.toList()));
        assertEquals(List.of("test", "onMapClickAtomPortal", "onUnzip", "other"),
                recorded().stream().map(Throwable::getMessage).collect(Collectors.toList()));
    }

    @Test
    public void exceptionBeforeStartIsDropped() {
        // Without launch, the call is expected to leave Crashlytics with nothing recorded.
        ExceptionLogger.onLogException("onUnzip");
        assertEquals(List.of(), recorded());
    }
}
