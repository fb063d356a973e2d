// Stands in for the Sendbird chat SDK's InitParams.
package com.sendbird.android.params;

import android.content.Context;

public class InitParams {
    private final String appId;
    private final Context context;
    private final boolean useCaching;
    private boolean foreground;

    /**
     * Context, caching and foreground are stored but never read outside this class.
     */
    public InitParams(String appId, Context context, boolean useCaching) {
        this.appId = appId;
        this.context = context;
        this.useCaching = useCaching;
    }

    public String getAppId() {
        return appId;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }
}
