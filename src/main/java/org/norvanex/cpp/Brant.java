package org.norvanex.cpp;

import android.util.Log;

/**
 * This class defines native methods which are used to process Brant deeplinks.
 */
public final class Brant {
    private static final String TAG = "Brant";

    public static void processDeeplink(String serviceURL, String pairingCode) {
        // Only the service URL is logged, never the pairing code.
        Log.d(TAG, "processDeeplink: " + serviceURL);
        nativeProcessDeeplink(serviceURL, pairingCode);
    }

    private static native void nativeProcessDeeplink(String serviceURL, String pairingCode);
}
