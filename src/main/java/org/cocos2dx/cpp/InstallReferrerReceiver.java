/*
 * Keeps the referrer extra from the install broadcast in a static field for getReferrer, storing
 * an empty string when the extra is missing. getReferrer returns null until a broadcast has
 * arrived.
 */
package org.cocos2dx.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {

    static final String TAG = "InstallReferrerReceiver";

    static String referrer = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        referrer = intent.getStringExtra("referrer");

        if (referrer != null) {
            Log.d(TAG, referrer);
        } else {
            referrer = "";
            Log.e(TAG, "referrer is null");
        }

    }

    public static String getReferrer() {
        return referrer;
    }
}
