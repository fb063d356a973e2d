/*
 * Sends diagnostics to Firebase Crashlytics: custom keys through the static setters, and non-fatal
 * exceptions whose class is picked from the message so that reports group by kind. start must run
 * before onLogException records anything, while logMessage and the setters work without it.
 */
package org.norvanex.cpp;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ExceptionLogger {
    static final String TAG = "ExceptionLogger";
    AppActivity mActivity;
    private static ExceptionLogger mInstance = null;

    //Make sure it be called before using any plugin features
    public static void start(AppActivity activity) {
        // A second call returns early, keeping the first instance and its activity.
        if(mInstance == null)
        {
            mInstance = new ExceptionLogger();
        } else {
            Log.d(TAG, "Error");
            return;
        }

        mInstance.mActivity = activity;

    }

    //Expose Android logger
    public static void logMessage (final String message) {
        Log.d(TAG, message);
    }

    /**
     * These are inner classes, not static ones, so they need an enclosing ExceptionLogger; this is
     * why logException is an instance method reached through mInstance.
     */
    class TestException extends Exception {
        TestException(String message) {
            super(message);
        }
    }

    class OnMapClickAtomPortalException extends Exception {
        OnMapClickAtomPortalException(String message) {
            super(message);
        }
    }

    class OnUnzipException extends Exception {
        OnUnzipException(String message) {
            super(message);
        }
    }

    /**
     * Crashlytics attaches the key to later reports; setting the same key again replaces its
     * value.
     */
    public static void setBool(final String key, final boolean value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setInt(final String key, final int value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setDouble(final String key, final double value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setString(final String key, final String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void onLogException(final String message) {
        if(mInstance == null) return;

        mInstance.logException(message);
    }

    public void logException(final String message) {
        Exception exception;
        // For example, "onUnzip" records an OnUnzipException and "onSave" records a plain
        // Exception, both carrying the message text.
        switch (message) {
            case "test":
                exception = new TestException(message);
                break;
            case "onMapClickAtomPortal":
                exception = new OnMapClickAtomPortalException(message);
                break;
            case "onUnzip":
                exception = new OnUnzipException(message);
                break;
            default:
                exception = new Exception(message);
                break;
        }
        FirebaseCrashlytics.getInstance().recordException(exception);
    }
}
