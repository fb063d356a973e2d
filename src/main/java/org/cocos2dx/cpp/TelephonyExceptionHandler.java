/*
 * Uncaught-exception handler that logs and swallows only a SecurityException whose message is
 * exactly getDataNetworkTypeForSubscriber, passing every other throwable to the default handler
 * captured at construction, or dropping it if none was set.
 */
package org.cocos2dx.cpp;

import android.util.Log;

class TelephonyExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if ((e instanceof SecurityException) && ("getDataNetworkTypeForSubscriber".equals(e.getMessage()))) {
            Log.d(null, "TelephonyExceptionHandler: uncaughtException", e);
        } else {
            if (this.oldHandler != null) {
                this.oldHandler.uncaughtException(t, e);
            }
        }
    }
}
