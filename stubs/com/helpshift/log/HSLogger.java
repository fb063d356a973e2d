// Stand-in for the support SDK's logger HSLogger: writes to the Android log.
package com.helpshift.log;

import android.util.Log;

public class HSLogger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
