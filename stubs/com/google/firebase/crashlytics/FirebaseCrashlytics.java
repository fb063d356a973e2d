// Stand-in for Firebase Crashlytics' FirebaseCrashlytics: no crash reports are kept here, so no earlier run crashed.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public boolean didCrashOnPreviousExecution() {
        return false;
    }
}
