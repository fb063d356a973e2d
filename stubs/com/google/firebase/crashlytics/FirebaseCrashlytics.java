// Stand-in for Firebase Crashlytics' FirebaseCrashlytics: custom keys and recorded exceptions are kept in memory
// instead of being sent, and the getters read them; no crash reports are kept here, so no earlier run crashed.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics sInstance;

    private final Map<String, Object> customKeys = Collections.synchronizedMap(new HashMap<>());
    private final List<Throwable> recordedExceptions = Collections.synchronizedList(new ArrayList<>());

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    public boolean didCrashOnPreviousExecution() {
        return false;
    }

    public void setCustomKey(String key, boolean value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, int value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, double value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public void recordException(Throwable throwable) {
        // A null throwable is added to the list here, unlike Crashlytics, which ignores it and
        // logs a warning.
        recordedExceptions.add(throwable);
    }

    /**
     * Crashlytics itself has no such getter.
     */
    public Map<String, Object> getCustomKeys() {
        return customKeys;
    }

    public List<Throwable> getRecordedExceptions() {
        return recordedExceptions;
    }
}
