// Stand-in for Play Core's AppUpdateManagerFactory: every caller shares the one AppUpdateManager.
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {

    private static AppUpdateManager instance;

    public static AppUpdateManager create(Context context) {
        if (instance == null) {
            instance = new AppUpdateManager();
        }
        return instance;
    }
}
