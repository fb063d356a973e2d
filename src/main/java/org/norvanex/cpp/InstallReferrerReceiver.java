/*
 * Keeps the referrer string from an install broadcast in a static field for native code to read
 * with getReferrer, storing an empty string when the extra is absent.
 */
package org.norvanex.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {

    static final String TAG = "InstallReferrerReceiver";

    static String referrer;

    @Override
    public void onReceive(Context context, Intent intent) {

        referrer = intent.getStringExtra("referrer");
        if(referrer != null) {
            Log.d(TAG, referrer);
        }
        else {
            referrer = "";
            Log.e(TAG, "referrer is null");
        }
    }

    /**
     * Returns null if no broadcast has been received in this process.
     */
    public static String getReferrer() {
        return referrer;
    }
}
