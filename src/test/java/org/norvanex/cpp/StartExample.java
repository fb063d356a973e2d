/*
 * Starts AppActivity under Robolectric, echoing the captured Android log to standard output, then
 * prints the controller's lifecycle state and checks that the activity reports itself resumed.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): launches AppActivity as Android does for the launcher icon and prints the log.
 * Run it with: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartExample extends AppActivityTestCase {

    @Test
    public void start() {
        // Set before launch(), so the log lines written during start-up are echoed as they happen.
        ShadowLog.stream = System.out;
        launch();
        System.out.println("AppActivity created and " + controller.get().getLifecycle().getCurrentState());
        assertTrue(activity.isAppResumed());
    }
}
