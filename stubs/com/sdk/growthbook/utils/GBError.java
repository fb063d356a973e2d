// Stand-in for the GrowthBook SDK's GBError (io.growthbook.sdk:GrowthBook), see GBSDKBuilder: a failed refresh.
package com.sdk.growthbook.utils;

public class GBError {

    public final Throwable error;

    public GBError(Throwable error) {
        this.error = error;
    }
}
