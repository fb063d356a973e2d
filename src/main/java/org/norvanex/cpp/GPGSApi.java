/*
 * Runs Play Games Services v2 sign-in for native code through one static instance, created by
 * start() and expected before any other call. That instance keeps an auth state (unknown, then
 * running while a check is pending, then signed in or signed out) and holds Java runnables until
 * the state resolves. Native code hears about each resolution and each result through
 * runOnGLThread. Interactive login goes from signIn to requestServerSideAccess to get a server
 * auth code. Silent requests race a main-looper timeout against the player-id and auth-code
 * lookups, and a per-request AtomicBoolean lets only the first finisher report. Startup sign-in
 * telemetry is sent once.
 */
package org.norvanex.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.gamessignin.AuthResponse;
import com.google.android.gms.games.gamessignin.AuthScope;
import com.totalbattle.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GPGSApi {

    private final static String TAG = "GPGSApiV2";

    // Auth states
    private static final int AUTH_UNKNOWN = 0;
    /**
     * RUNNING is set by refreshAuthState while its isAuthenticated check is pending; SIGNED_IN and
     * SIGNED_OUT are the resolved states that release queued callbacks.
     */
    private static final int AUTH_RUNNING = 1;
    private static final int AUTH_SIGNED_IN = 2;
    private static final int AUTH_SIGNED_OUT = 3;

    /**
     * Assigned only in start(), so later starts keep the first instance and its activity.
     */
    private static GPGSApi _instance = null;
    private final AppActivity _activity;
    /**
     * Guarded by its own monitor; setAuthState drains it on every resolution.
     */
    private final List<Runnable> _onAuthCompleteCallbacks = new ArrayList<>();
    private GamesSignInClient _gamesSignInClient;
    /**
     * Volatile so a write from a task listener is seen by readers such as isLoggedIn on any
     * thread.
     */
    private volatile int _authState = AUTH_UNKNOWN;
    /**
     * Set once login has a resolved state to act on. failLogin and a successful server access
     * clear it. While set, new login calls are dropped and onResume skips refreshing.
     */
    private volatile boolean _isLoginRunning = false;

    // Startup sign-in telemetry: one-shot, measured from start() to the first auth result.
    private boolean _isStartupStatReported = false;
    /**
     * elapsedRealtime at start(); reportStartupSignIn subtracts it to get msToResult.
     */
    private long _startupBeginMs = 0;

    private GPGSApi(AppActivity activity) {
        _activity = activity;
    }

    // region Lifecycle

    public static void start(AppActivity activity) {
        Log.d(TAG, "start");
        // A second start is ignored, so nothing is reset and no new check begins.
        if (_instance != null) {
            Log.w(TAG, "start: already started");
            return;
        }
        _instance = new GPGSApi(activity);
        // Taken before the client check, so msToResult includes the Play services availability
        // test.
        _instance._startupBeginMs = SystemClock.elapsedRealtime();
        // Resolving to signed out right away lets native code and queued listeners hear a result
        // instead of waiting for a check that never starts.
        if (!ensureSignInClient()) {
            // Treat a check failure (or missing Play services) as not signed in.
            setAuthState(AUTH_SIGNED_OUT);
            reportStartupSignIn(false, null);
            return;
        }
        // Sets RUNNING at once and resolves asynchronously on the UI thread.
        refreshAuthState();
    }

    /**
     * Creates the sign-in client lazily and caches it, so later calls return true without
     * rechecking. It returns false when Play services report anything but SUCCESS or client
     * creation throws. The instance must already exist.
     */
    private static boolean ensureSignInClient() {
        if (_instance._gamesSignInClient != null) {
            return true;
        }
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(_instance._activity);
        if (result != ConnectionResult.SUCCESS) {
            Log.w(TAG, "play services unavailable, status: " + result);
            return false;
        }
        try {
            _instance._gamesSignInClient = PlayGames.getGamesSignInClient(_instance._activity);
            return true;
        } catch (Exception e) {
            // Throwing here usually means PlayGamesInitProvider is not present.
            Log.e(TAG, "getGamesSignInClient failed, is PlayGamesInitProvider present? " + describe(e));
            return false;
        }
    }

    /**
     * Starts an auth check only while the state is still UNKNOWN and a client can be made.
     */
    static void initialize() {
        ensureAuthState();
    }

    /**
     * False before start(), as for the other state queries.
     */
    public static boolean isLoggedIn() {
        return _instance != null && _instance._authState == AUTH_SIGNED_IN;
    }

    public static boolean isAuthRunning() {
        return _instance != null && _instance._authState == AUTH_RUNNING;
    }

    /**
     * UNKNOWN and RUNNING both count as unresolved.
     */
    public static boolean isAuthResolved() {
        return _instance != null && (_instance._authState == AUTH_SIGNED_IN || _instance._authState == AUTH_SIGNED_OUT);
    }

    public static void addOnAuthCompleteListener(Runnable runnable) {
        if (_instance == null) {
            Log.e(TAG, "addOnAuthCompleteListener: instance is null");
            return;
        }

        // snapshot resolution state under the lock so we never race with notifyAuthCompleteCallbacks()
        boolean isAuthResolved;
        synchronized (_instance._onAuthCompleteCallbacks) {
            isAuthResolved = isAuthResolved();
            if (!isAuthResolved) {
                _instance._onAuthCompleteCallbacks.add(runnable);
            }
        }

        // A queued runnable later runs on whatever thread calls setAuthState. When the state is
        // already resolved, the runnable goes through Activity.runOnUiThread instead, which runs
        // it at once if the caller is already on the UI thread.
        if (!isAuthResolved) {
            Log.d(TAG, "addOnAuthCompleteListener: auth is not resolved, callback queued");
            // Only starts a check from UNKNOWN; under RUNNING a check is already pending and will
            // drain the queue.
            ensureAuthState();
        } else {
            Log.d(TAG, "addOnAuthCompleteListener: auth is resolved, calling immediately");
            runOnUiThread(runnable);
        }
    }

    public static void onResume() {
        // Skipping during login keeps a refresh from setting RUNNING under an interactive flow.
        if (_instance == null || _instance._isLoginRunning) {
            return;
        }
        if (_instance._gamesSignInClient == null) {
            // Retry client creation; no-op if still missing.
            if (ensureSignInClient()) {
                refreshAuthState();
            }
        } else if (_instance._authState == AUTH_SIGNED_OUT) {
            refreshAuthState();
        }
    }

    public static void onPause() { /* ignore */ }

    public static void onDestroy() { /* ignore */ }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GPGS v2 has no sign-in activity results to handle
    }

    private static void runOnUiThread(Runnable runnable) {
        _instance._activity.runOnUiThread(runnable);
    }

    // endregion

    // region Login

    static void login() {
        if (_instance == null) {
            Log.e(TAG, "login: instance is null");
            return;
        }
        // Moves to the UI thread, where the login flags are read and written.
        runOnUiThread(GPGSApi::loginOnUiThread);
    }

    private static void loginOnUiThread() {
        Log.d(TAG, "login authState: " + _instance._authState + ", isLoginRunning: " + _instance._isLoginRunning);

        // A login already in progress swallows the repeat call.
        if (_instance._isLoginRunning) {
            return;
        }

        if (!ensureSignInClient()) {
            failLogin(null);
            return;
        }

        if (!isAuthResolved()) {
            // Re-enters itself once the state resolves, so every check here runs again with the
            // settled state.
            addOnAuthCompleteListener(GPGSApi::loginOnUiThread);
            return;
        }

        // Set before the asynchronous calls. Each completion path below clears it again, through
        // failLogin or the success branch of requestServerSideAccess.
        _instance._isLoginRunning = true;
        if (isLoggedIn()) {
            // Already signed in: only the server auth code is needed.
            requestServerSideAccess(true);
        } else {
            signIn();
        }
    }

    static void logout() {
        // GPGS v2 has no SDK-level logout.
        Log.d(TAG, "logout not supported in gpgs v2");
    }

    // endregion

    // region Silent auth / player id

    static void requestAuthCodeSilently(final int requestId, final int timeoutMs) {
        if (_instance == null) {
            Log.e(TAG, "requestAuthCodeSilently: instance is null");
            // With no instance, the failure goes to native code directly on the calling thread,
            // not through the GL thread.
            onSilentAuthCodeFailed(requestId, "no_instance");
            return;
        }
        runOnUiThread(() -> requestAuthCodeSilentlyOnUiThread(requestId, timeoutMs));
    }

    private static void requestAuthCodeSilentlyOnUiThread(final int requestId, final int timeoutMs) {
        // completed is shared by the timeout and the lookups for this one request, and only the
        // first call to finishSilentAuthCode reports. For example, with timeoutMs 3000 and lookups
        // taking 4000 ms, the timeout reports "timeout" at 3000 and the late result is dropped. A
        // zero or negative timeoutMs still posts, so the timeout fires on the next main-loop pass.
        final AtomicBoolean completed = new AtomicBoolean(false);
        final Handler timeoutHandler = new Handler(Looper.getMainLooper());
        final Runnable timeoutRunnable = () -> finishSilentAuthCode(requestId, completed, null, null, "timeout");
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMs);

        resolvePlayerIdSilently(completed, timeoutHandler, timeoutRunnable, (playerId, reason) -> {
            // A non-null reason means there was no client or the player is signed out. Otherwise
            // playerId may be null after a failed lookup, and server access is still requested.
            if (reason != null) {
                finishSilentAuthCode(requestId, completed, null, null, reason);
                return;
            }
            // The timeout stays armed until the server access result arrives.
            requestSilentServerSideAccess(requestId, completed, timeoutHandler, timeoutRunnable, playerId);
        });
    }

    static void requestPlayerIdSilently(final int requestId, final int timeoutMs) {
        if (_instance == null) {
            Log.e(TAG, "requestPlayerIdSilently: instance is null");
            onSilentPlayerIdFailed(requestId, "no_instance");
            return;
        }
        runOnUiThread(() -> requestPlayerIdSilentlyOnUiThread(requestId, timeoutMs));
    }

    private static void requestPlayerIdSilentlyOnUiThread(final int requestId, final int timeoutMs) {
        final AtomicBoolean completed = new AtomicBoolean(false);
        final Handler timeoutHandler = new Handler(Looper.getMainLooper());
        final Runnable timeoutRunnable = () -> finishSilentPlayerId(requestId, completed, null, "timeout");
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMs);

        resolvePlayerIdSilently(completed, timeoutHandler, timeoutRunnable, (playerId, reason) -> {
            // The lookup is over either way, so the timeout is cancelled here rather than inside
            // resolvePlayerIdSilently.
            timeoutHandler.removeCallbacks(timeoutRunnable);
            // "no_player_id" covers a failed lookup with no other reason; with a non-empty
            // playerId the reason is ignored.
            finishSilentPlayerId(requestId, completed, playerId, reason != null ? reason : "no_player_id");
        });
    }

    // Waits for auth resolution, then resolves the current player id (null if the lookup failed) or a failure reason.
    private static void resolvePlayerIdSilently(final AtomicBoolean completed, final Handler timeoutHandler, final Runnable timeoutRunnable, final PlayerIdResolved callback) {
        if (!ensureSignInClient()) {
            // Cancelled first, so the callback's result is the one reported rather than a later
            // timeout.
            timeoutHandler.removeCallbacks(timeoutRunnable);
            callback.onResolved(null, "no_client");
            return;
        }

        // Waits for auth to resolve. If it already has, the runnable is posted to the UI thread.
        addOnAuthCompleteListener(() -> {
            // After a timeout has reported, no lookup is started.
            if (completed.get()) {
                return;
            }
            if (!isLoggedIn()) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
                callback.onResolved(null, "signed_out");
                return;
            }

            PlayGames.getPlayersClient(_instance._activity).getCurrentPlayerId().addOnCompleteListener(task -> {
                // A timeout may have fired while the lookup ran; its late result is then
                // discarded.
                if (completed.get()) {
                    return;
                }
                String playerId = task.isSuccessful() ? task.getResult() : null;
                if (!task.isSuccessful()) {
                    Log.w(TAG, "resolvePlayerIdSilently: getCurrentPlayerId failed: " + describe(task.getException()));
                }
                // A failed lookup passes a null id with no reason; each caller decides what that
                // means.
                callback.onResolved(playerId, null);
            });
        });
    }

    private static void requestSilentServerSideAccess(final int requestId, final AtomicBoolean completed, final Handler timeoutHandler, final Runnable timeoutRunnable, final String playerId) {
        // Asks for the same server client id and OPEN_ID scope as the interactive flow in
        // requestServerSideAccess.
        final String serverClientId = _instance._activity.getString(R.string.server_client_id_v2);
        _instance._gamesSignInClient
            .requestServerSideAccess(serverClientId, false, Collections.singletonList(AuthScope.OPEN_ID))
            .addOnCompleteListener(task -> {
                timeoutHandler.removeCallbacks(timeoutRunnable);
                if (!task.isSuccessful()) {
                    finishSilentAuthCode(requestId, completed, null, null, "server_access_failed: " + describe(task.getException()));
                    return;
                }
                AuthResponse response = task.getResult();
                String authCode = response != null ? response.getAuthCode() : null;
                // "empty_auth_code" is only used when the response carries no code.
                finishSilentAuthCode(requestId, completed, authCode, playerId, "empty_auth_code");
            });
    }

    private static void finishSilentAuthCode(final int requestId, final AtomicBoolean completed, final String authCode, final String playerId, final String reason) {
        // compareAndSet makes the first caller the only reporter, so each request gets exactly one
        // native callback.
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        if (authCode == null || authCode.isEmpty()) {
            Log.w(TAG, "requestAuthCodeSilently: failed, requestId = " + requestId + ", reason = " + reason);
            _instance._activity.runOnGLThread(() -> onSilentAuthCodeFailed(requestId, reason));
            return;
        }

        Log.i(TAG, "requestAuthCodeSilently: success, requestId = " + requestId + ", hasPlayerId = " + (playerId != null && !playerId.isEmpty()));
        // A null player id reaches native code as an empty string.
        final String pid = playerId != null ? playerId : "";
        _instance._activity.runOnGLThread(() -> onSilentAuthCode(requestId, authCode, pid));
    }

    private static void finishSilentPlayerId(final int requestId, final AtomicBoolean completed, final String playerId, final String reason) {
        // Same one-shot guard as finishSilentAuthCode, here shared with this request's timeout.
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        if (playerId == null || playerId.isEmpty()) {
            Log.w(TAG, "requestPlayerIdSilently: failed, requestId = " + requestId + ", reason = " + reason);
            _instance._activity.runOnGLThread(() -> onSilentPlayerIdFailed(requestId, reason));
            return;
        }

        Log.i(TAG, "requestPlayerIdSilently: success, requestId = " + requestId);
        _instance._activity.runOnGLThread(() -> onSilentPlayerId(requestId, playerId));
    }

    private interface PlayerIdResolved {
        /**
         * A null reason with a null playerId means the lookup itself failed.
         */
        void onResolved(String playerId, String reason);
    }

    // endregion

    // region Auth state

    private static void ensureAuthState() {
        if (_instance != null && _instance._authState == AUTH_UNKNOWN && ensureSignInClient()) {
            refreshAuthState();
        }
    }

    private static void refreshAuthState() {
        // Set on the caller's thread before the check is posted, so isAuthResolved turns false at
        // once and new listeners queue.
        _instance._authState = AUTH_RUNNING;
        runOnUiThread(() ->
            _instance._gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
                // A failed task counts as signed out.
                boolean isAuthenticated = task.isSuccessful() && task.getResult().isAuthenticated();
                if (!task.isSuccessful()) {
                    Log.w(TAG, "refreshAuthState failed: " + describe(task.getException()));
                }
                Log.i(TAG, "refreshAuthState: authenticated = " + isAuthenticated);
                // Reported before setAuthState, so the startup stat is posted to the GL thread
                // ahead of the state change.
                reportStartupSignIn(isAuthenticated, task.getException());
                setAuthState(isAuthenticated ? AUTH_SIGNED_IN : AUTH_SIGNED_OUT);
            })
        );
    }

    private static void setAuthState(final int authState) {
        // Called only with SIGNED_IN or SIGNED_OUT, so native code is told on every resolution,
        // even an unchanged one.
        _instance._authState = authState;
        // Notify native on the GL thread first, then the Java-side listeners.
        final boolean isLoggedIn = authState == AUTH_SIGNED_IN;
        _instance._activity.runOnGLThread(() -> onAuthStateResolved(isLoggedIn));
        notifyAuthCompleteCallbacks();
    }

    private static void notifyAuthCompleteCallbacks() {
        final List<Runnable> callbacks;
        // Copying and clearing under the lock, then running outside it, lets a callback queue a
        // new listener, as loginOnUiThread does, without deadlock or concurrent modification.
        synchronized (_instance._onAuthCompleteCallbacks) {
            if (_instance._onAuthCompleteCallbacks.isEmpty()) {
                return;
            }
            callbacks = new ArrayList<>(_instance._onAuthCompleteCallbacks);
            _instance._onAuthCompleteCallbacks.clear();
        }
        Log.d(TAG, "notifyAuthCompleteCallbacks: invoking " + callbacks.size() + " callbacks");
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    // endregion

    // region Sign in / server side access

    private static void signIn() {
        Log.d(TAG, "signIn");
        // On success it asks for server access without retry, so a failure there ends the login
        // rather than looping back into signIn.
        _instance._gamesSignInClient.signIn().addOnCompleteListener(task -> {
            boolean isAuthenticated = task.isSuccessful() && task.getResult().isAuthenticated();
            Log.i(TAG, "signIn: authenticated = " + isAuthenticated + ", " + describe(task.getException()));
            setAuthState(isAuthenticated ? AUTH_SIGNED_IN : AUTH_SIGNED_OUT);
            if (isAuthenticated) {
                requestServerSideAccess(false);
            } else {
                failLogin(task.getException());
            }
        });
    }

    /**
     * allowRetry is true only on the already-signed-in path. A failure there falls back to signIn,
     * which calls this again with false, so there is at most one retry.
     */
    private static void requestServerSideAccess(final boolean allowRetry) {
        final String serverClientId = _instance._activity.getString(R.string.server_client_id_v2);
        _instance._gamesSignInClient
            .requestServerSideAccess(serverClientId, false, Collections.singletonList(AuthScope.OPEN_ID))
            .addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "requestServerSideAccess failed: " + describe(task.getException()));
                    if (allowRetry) {
                        // Retry through interactive sign-in.
                        Log.i(TAG, "requestServerSideAccess: retrying through interactive sign in");
                        // Marking signed out first tells native code and drains listeners before
                        // the interactive attempt.
                        setAuthState(AUTH_SIGNED_OUT);
                        signIn();
                    } else {
                        failLogin(task.getException());
                    }
                    return;
                }
                AuthResponse response = task.getResult();
                String authCode = response != null ? response.getAuthCode() : null;
                if (authCode == null || authCode.isEmpty()) {
                    Log.e(TAG, "requestServerSideAccess: empty auth code");
                    failLogin(null);
                    return;
                }
                Log.i(TAG, "requestServerSideAccess: success");
                // Cleared before onLogin is posted, so a new login can start once this one has
                // delivered its code.
                _instance._isLoginRunning = false;
                _instance._activity.runOnGLThread(() -> onLogin(authCode));
            });
    }

    // endregion

    // region Helpers

    private static void failLogin(Exception e) {
        _instance._isLoginRunning = false;
        // Uses the exception message when there is a non-empty one, else a fixed text.
        String msg = (e != null && e.getMessage() != null && !e.getMessage().isEmpty()) ? e.getMessage() : "Unable to select login via Play Games.";
        Log.e(TAG, "login failed: " + msg);
        showAlert(_instance._activity, msg);
    }

    // Reports the first sign-in check result of this session to native.
    // failReason is empty when successful, otherwise a short reason code.
    private static void reportStartupSignIn(boolean success, Exception e) {
        // Fires for whichever comes first, start's no-client path or refreshAuthState's result;
        // checks from later resumes are not reported.
        if (_instance._isStartupStatReported) {
            return;
        }
        _instance._isStartupStatReported = true;

        final String failReason = success ? "" : failReasonOf(e);
        // For example, start at 10,000 ms of elapsedRealtime and a result at 10,850 ms give
        // msToResult = 850.
        final int msToResult = (int) (SystemClock.elapsedRealtime() - _instance._startupBeginMs);
        Log.i(TAG, "startup sign-in: success = " + success + ", failReason = " + failReason + ", msToResult = " + msToResult + ", " + describe(e));
        _instance._activity.runOnGLThread(() -> onStartupSignInResult(success, failReason, msToResult));
    }

    private static String failReasonOf(Exception e) {
        // Play services status is checked again at report time and outranks any exception. An
        // ApiException with status code 7 gives "api_error_7". A null exception, as after a
        // successful check that found no session, gives "no_session".
        int gpsStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(_instance._activity);
        if (gpsStatus != ConnectionResult.SUCCESS) {
            return gmsFailReason(gpsStatus);
        }
        if (e instanceof ApiException) {
            return "api_error_" + ((ApiException) e).getStatusCode();
        }
        if (e != null) {
            return "exception";
        }
        return "no_session";
    }

    private static String gmsFailReason(int gpsStatus) {
        switch (gpsStatus) {
            case ConnectionResult.SERVICE_DISABLED:
                return "gms_disabled";
            case ConnectionResult.SERVICE_INVALID:
                return "gms_invalid";
            case ConnectionResult.SERVICE_MISSING:
                return "gms_missing";
            case ConnectionResult.SERVICE_UPDATING:
                return "gms_updating";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return "gms_update_required";
            default:
                // Any status not listed is reported as its number, e.g. "gms_error_" followed by
                // the code.
                return "gms_error_" + gpsStatus;
        }
    }

    private static String describe(Exception e) {
        // Used only in log lines; a null exception reads "no error".
        return e != null ? e.toString() : "no error";
    }

    public static void showAlert(Activity activity, String message) {
        Log.d(TAG, "showAlert");
        // The OK button just dismisses the dialog; failLogin reaches this on the UI thread.
        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setNeutralButton(android.R.string.ok, null).create().show();
    }

    // endregion

    // region Native callbacks

    private static native void onAuthStateResolved(boolean isLoggedIn);

    /**
     * Receives the server auth code from requestServerSideAccess.
     */
    private static native void onLogin(String authCode);

    private static native void onLogout();

    /**
     * playerId is an empty string when the lookup gave none.
     */
    private static native void onSilentAuthCode(int requestId, String authCode, String playerId);

    private static native void onSilentAuthCodeFailed(int requestId, String reason);

    private static native void onSilentPlayerId(int requestId, String playerId);

    private static native void onSilentPlayerIdFailed(int requestId, String reason);

    /**
     * failReason is empty on success, otherwise one of the codes from failReasonOf.
     */
    private static native void onStartupSignInResult(boolean success, String failReason, int msToResult);

    // endregion
}
