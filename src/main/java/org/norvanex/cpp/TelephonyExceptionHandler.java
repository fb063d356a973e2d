/*
 * Uncaught-exception handler that logs and swallows a SecurityException whose message is exactly
 * getDataNetworkTypeForSubscriber. Every other throwable goes to the default handler that was in
 * place when this one was constructed.
 */
package org.norvanex.cpp;

import android.util.Log;

class TelephonyExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler oldHandler;

    TelephonyExceptionHandler() {
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if ((throwable instanceof SecurityException) &&
            "getDataNetworkTypeForSubscriber".equals(throwable.getMessage())) {
            Log.d(null, "TelephonyExceptionHandler: uncaughtException", throwable);
            return;
        }

        if (oldHandler != null) {
            oldHandler.uncaughtException(thread, throwable);
        }
    }
}
