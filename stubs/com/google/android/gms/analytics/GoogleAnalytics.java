// Stand-in for Google Analytics (legacy) GoogleAnalytics: keeps every hit its trackers send in memory instead of
// sending it to the collection server; getSentHits reads them.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<>());

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * Ignores configResId, while the real one loads tracker settings from that XML resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public List<Map<String, String>> getSentHits() {
        return sentHits;
    }
}
