// Stand-in for Google Play services' GoogleApiAvailability: the stand-ins in stubs/ serve as Play services, so they are available,
// unless a test sets another status with setStatus.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static int status = ConnectionResult.SUCCESS;

    /**
     * For tests: the status Play services report, e.g. ConnectionResult.SERVICE_MISSING.
     */
    public static void setStatus(int connectionResult) {
        status = connectionResult;
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }
}
