/*
 * Gives native code the ids of locked standard Play Games achievements, and unlocks achievements
 * for it. Each request carries a generation number. If auth is still resolving, the request waits
 * on a GPGSApi listener; otherwise it loads at once. The static _generation and _isRequestPending
 * filter the callbacks, so only the newest request answers and it answers at most once, through
 * native callbacks on the GL thread. The activity is held weakly and start must run first; unlocks
 * report each success to native code.
 */
package org.norvanex.cpp;

import android.util.Log;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PGSAchievementsApi {

    private static final String TAG = "PGSAchievementsApi";

    /**
     * Created once by start; later start calls are ignored, even with a different activity.
     */
    private static PGSAchievementsApi _instance = null;

    /**
     * Generation of the newest request. It is volatile because the completion listeners read it
     * and compare it against their own generation to drop obsolete answers.
     */
    private static volatile int _generation = 0;
    /**
     * Set when a request starts and cleared by the first notify call, so a second answer for the
     * same request is logged and dropped.
     */
    private static volatile boolean _isRequestPending = false;

    /**
     * Held weakly, so it can be collected; every use checks it for null.
     */
    private final WeakReference<AppActivity> _activity;

    private PGSAchievementsApi(AppActivity activity) {
        _activity = new WeakReference<>(activity);
    }

    public static void start(AppActivity activity) {
        if (_instance == null) {
            _instance = new PGSAchievementsApi(activity);
        }
    }

    /**
     * The generation is stored before any check, so even a call that returns false makes older
     * pending answers obsolete. True means the outcome comes later through a native callback;
     * false means nothing was started. Example: request 1 waits on auth and request 2 arrives, so
     * _generation is 2. When auth completes, listener 1 drops its answer and listener 2 loads.
     */
    public static boolean requestLockedAchievements(int generation) {
        _generation = generation;

        if (_instance == null) {
            Log.e(TAG, "requestLockedAchievements: instance is null");
            return false;
        }

        AppActivity activity = _instance._activity.get();
        if (activity == null) {
            Log.e(TAG, "requestLockedAchievements: activity is null");
            return false;
        }

        // The request waits for auth to resolve and returns true; each waiting call adds its own
        // listener.
        if (!GPGSApi.isAuthResolved()) {
            Log.i(TAG, "requestLockedAchievements: auth is still resolving, waiting for it");
            _isRequestPending = true;
            GPGSApi.addOnAuthCompleteListener(() -> onAuthComplete(generation));
            return true;
        }

        if (!GPGSApi.isLoggedIn()) {
            Log.e(TAG, "requestLockedAchievements: Play Games Services is not logged in!");
            return false;
        }

        // Must be set before loading, or notify would treat the answer as already completed.
        _isRequestPending = true;

        loadLockedAchievements(activity, generation);
        return true;
    }

    /**
     * The activity, the login state and the newest generation may have changed while waiting, so
     * each is checked again; the outcome goes through notifyRequestFailed or the load.
     */
    private static void onAuthComplete(int generation) {
        if (generation != _generation) {
            Log.w(TAG, "onAuthComplete: obsolete generation " + generation + ", current is " + _generation);
            return;
        }

        if (!_isRequestPending) {
            Log.w(TAG, "onAuthComplete: no request is pending");
            return;
        }

        AppActivity activity = _instance != null ? _instance._activity.get() : null;
        if (activity == null) {
            Log.e(TAG, "onAuthComplete: activity is null");
            notifyRequestFailed(generation);
            return;
        }

        if (!GPGSApi.isLoggedIn()) {
            Log.e(TAG, "onAuthComplete: Play Games Services is not logged in!");
            notifyRequestFailed(generation);
            return;
        }

        loadLockedAchievements(activity, generation);
    }

    /**
     * Any exception is logged and turned into null. The load reports null as a failed request; the
     * unlock methods just return.
     */
    private static AchievementsClient getClient(AppActivity activity) {
        try {
            return PlayGames.getAchievementsClient(activity);
        } catch (Exception e) {
            Log.e(TAG, "getAchievementsClient failed", e);
            return null;
        }
    }


    private static void loadLockedAchievements(AppActivity activity, int generation) {

        AchievementsClient client = getClient(activity);
        if (client == null) {
            notifyRequestFailed(generation);
            return;
        }

        // load(true) forces a fresh load instead of using cached data; the listener runs later,
        // after this method has returned.
        client.load(true).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.e(TAG, "Failed to load achievements");
                notifyRequestFailed(generation);
                return;
            }

            ArrayList<String> lockedAchievements = new ArrayList<>();
            // getResult gives annotated data whose get() may be null, in which case an empty id
            // list is sent.
            AchievementBuffer achievementBuffer = task.getResult().get();
            if (achievementBuffer != null) {
                for (int i = 0; i < achievementBuffer.getCount(); i++) {
                    Achievement ach = achievementBuffer.get(i);
                    // Keeps only standard achievements that are not unlocked, so both hidden and
                    // revealed ones count as locked.
                    if (ach.getType() == Achievement.TYPE_STANDARD && ach.getState() != Achievement.STATE_UNLOCKED) {
                        lockedAchievements.add(ach.getAchievementId());
                    }
                }
                // The ids are copied out as strings before the buffer is released.
                achievementBuffer.release();
            }

            Log.i(TAG, "requestLockedAchievements: loaded " + lockedAchievements.size() + " locked ids: " + lockedAchievements);

            notifyLockedAchievements(generation, lockedAchievements.toArray(new String[0]));
        });
    }

    /**
     * The pending flag is cleared before the activity check, so a result that arrives with no
     * activity is dropped and the request still ends.
     */
    private static void notifyLockedAchievements(int generation, String[] achievementIds) {
        if (generation != _generation) {
            Log.w(TAG, "notifyLockedAchievements: obsolete generation " + generation + ", current is " + _generation);
            return;
        }

        if (!_isRequestPending) {
            Log.w(TAG, "notifyLockedAchievements: the request is already completed");
            return;
        }
        _isRequestPending = false;

        AppActivity activity = _instance != null ? _instance._activity.get() : null;
        if (activity == null) {
            Log.e(TAG, "notifyLockedAchievements: activity is null, achievements will be skipped");
            return;
        }

        activity.runOnGLThread(() -> onLockedAchievementsReceived(generation, achievementIds));
    }

    /**
     * Follows the same generation and pending rules as notifyLockedAchievements, so a failure and
     * a result can't both reach native code.
     */
    private static void notifyRequestFailed(int generation) {
        if (generation != _generation) {
            Log.w(TAG, "notifyRequestFailed: obsolete generation " + generation + ", current is " + _generation);
            return;
        }

        if (!_isRequestPending) {
            Log.w(TAG, "notifyRequestFailed: the request is already completed");
            return;
        }

        _isRequestPending = false;

        AppActivity activity = _instance != null ? _instance._activity.get() : null;
        if (activity == null) {
            Log.e(TAG, "notifyRequestFailed: activity is null");
            return;
        }

        activity.runOnGLThread(() -> onLockedAchievementsRequestFailed(generation));
    }

    /**
     * Returns silently when the client cannot be created; getClient has already logged the error.
     */
    public static void unlock(String achievementId) {

        if (_instance == null) {
            Log.e(TAG, "unlock: instance is null");
            return;
        }

        AppActivity activity = _instance._activity.get();
        if (activity == null) {
            Log.e(TAG, "unlock: activity is null");
            return;
        }

        AchievementsClient client = getClient(activity);
        if (client == null) {
            return;
        }

        unlockAchievement(client, achievementId);
    }

    /**
     * One client serves the whole array; each id is unlocked and reported on its own.
     */
    public static void unlock(String[] achievementIds) {

        if (_instance == null) {
            Log.e(TAG, "unlock: instance is null");
            return;
        }

        AppActivity activity = _instance._activity.get();
        if (activity == null) {
            Log.e(TAG, "unlock: activity is null");
            return;
        }

        AchievementsClient client = getClient(activity);
        if (client == null) {
            return;
        }

        for (String achievementId : achievementIds) {
            unlockAchievement(client, achievementId);
        }
    }

    /**
     * Only successes reach native code, and only while the activity is alive; failures are just
     * logged. _instance is non-null here because the callers check it and nothing resets it.
     */
    private static void unlockAchievement(AchievementsClient client, String achievementId) {

        Log.i(TAG, "unlock: achievementId=" + achievementId);

        client.unlockImmediate(achievementId).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                AppActivity activity = _instance._activity.get();
                if (activity != null) {
                    activity.runOnGLThread(() -> onUnlockAchievement(achievementId));
                }
            } else {
                Log.e(TAG, "Failed to unlock achievement: " + achievementId);
            }
        });
    }

    private static native void onLockedAchievementsReceived(int generation, String[] achievementIds);
    private static native void onLockedAchievementsRequestFailed(int generation);

    private static native void onUnlockAchievement(String achievementId);
}
