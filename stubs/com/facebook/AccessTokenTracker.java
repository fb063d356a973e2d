// Stand-in for the Facebook SDK's AccessTokenTracker: tracks from its creation and hears, on the main looper, each
// change of the current access token.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> trackers = new ArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AccessTokenTracker() {
        // Registered for good; in the Facebook SDK, stopTracking would end it.
        trackers.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    static void notifyTrackers(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : new ArrayList<>(trackers)) {
            mainHandler.post(() -> tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken));
        }
    }
}
