/*
 * Tests that TelephonyExceptionHandler swallows a SecurityException with the message
 * "getDataNetworkTypeForSubscriber" and hands every other uncaught exception on to the default
 * handler.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelephonyExceptionHandlerTest {

    /**
     * The default handler is JVM-wide; it is saved so that restore() can put it back, otherwise
     * the recording lambda would outlive this test.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void swallowsOnlyTheTelephonySecurityException() {
        List<Throwable> passedOn = new ArrayList<>();
        // Installed before the handler is constructed, so the recording lambda is in place
        // whichever way TelephonyExceptionHandler finds the next handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        TelephonyExceptionHandler handler = new TelephonyExceptionHandler();

        handler.uncaughtException(Thread.currentThread(), new SecurityException("getDataNetworkTypeForSubscriber"));
        SecurityException other = new SecurityException("other");
        // Same message but a different type: only a SecurityException that also has this message
        // is swallowed.
        IllegalStateException crash = new IllegalStateException("getDataNetworkTypeForSubscriber");
        handler.uncaughtException(Thread.currentThread(), other);
        handler.uncaughtException(Thread.currentThread(), crash);

        assertEquals(List.of(other, crash), passedOn);
    }
}
