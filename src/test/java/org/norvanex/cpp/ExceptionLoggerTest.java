package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ExceptionLoggerTest extends AppActivityTestCase {

    private static List<String> logged() {
        return ShadowLog.getLogsForTag(ExceptionLogger.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void callsOnlyWriteTheLogMessage() {
        launch();
        ShadowLog.clear();

        ExceptionLogger.logMessage("scene loaded");
        ExceptionLogger.setBool("tutorial", true);
        ExceptionLogger.setInt("level", 7);
        ExceptionLogger.setDouble("fps", 59.5);
        ExceptionLogger.setString("scene", "map");
        for (String message : List.of("test", "onMapClickAtomPortal", "onUnzip", "other")) {
            ExceptionLogger.onLogException(message);
        }
        idle();

        assertEquals(List.of("scene loaded"), logged());
    }

    @Test
    public void exceptionBeforeStartIsDropped() {
        ExceptionLogger.onLogException("onUnzip");
        assertEquals(List.of(), logged());
    }
}
