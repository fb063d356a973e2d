/*
 * Static facade over the first AppActivity passed to start: it gives the package name, fixed
 * version values, ANDROID_ID, random UUIDs, the Crashlytics crash flag and a process restart.
 * getBundleId, getDeviceIdentifier and systemRestart dereference mInstance, so start must run
 * before them.
 */
package org.norvanex.cpp;

import android.provider.Settings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.UUID;

public class Application {
    
    static final String TAG = "Application";
    
    private static Application mInstance = null;
    AppActivity mActivity = null;
    
    public static void start(AppActivity activity) {
        // Later calls are ignored, so the first activity is kept.
        if(mInstance == null) {
            mInstance = new Application();
            mInstance.mActivity = activity;
        }
    }

    public static String getBundleId() {
        if (mInstance.mActivity != null)
        {
            return mInstance.mActivity.getPackageName();
        }
        // Returns an empty string when no activity is held.
        return "";
    }

    public static String getVersionName() {
        // These fixed values are returned whatever the installed package reports.
        return "350.1.144-release";
    }

    public static int getVersionCode() {
        return 350010144;
    }
    
    public static String getDeviceIdentifier() {
        return Settings.Secure.getString(mInstance.mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String generateUuidString() {
        return UUID.randomUUID().toString();
    }
    
    public static boolean didCrashInLastSession() {
        return FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution();
    }
    
    public static void systemRestart() {
        if (mInstance.mActivity != null) {
            // ProcessPhoenix restarts the whole process from the application context.
            ProcessPhoenix.triggerRebirth(mInstance.mActivity.getApplicationContext());
        }
    }

    public static int getBuildTarget() {
        return 2;
    }
}
