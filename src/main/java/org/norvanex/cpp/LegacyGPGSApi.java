/*
 * Signs the player in with Google on behalf of native code. start builds the single shared
 * instance, which holds the activity and a GoogleSignInClient, and then signs out. login opens the
 * sign-in screen. The hosting activity forwards the result to onActivityResult, which passes it to
 * handleSignInResult. On success the account's ID token reaches native onLogin on the GL thread;
 * on failure an error dialog is chosen from the result code. login, logout and isLoggedIn
 * dereference the instance without a check, so start must run first.
 */
package org.norvanex.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.totalbattle.R;

public class LegacyGPGSApi {

    static final String TAG = "LegacyGPGSApi";

    /**
     * Launches sign-in and is the context for the error dialogs; each start call replaces it.
     */
    private AppActivity mActivity;
    /**
     * Built only on the first start; login takes its sign-in intent and logout calls signOut on
     * it.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Request code given to startActivityForResult; onActivityResult acts only on results that
     * carry it.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Stays null until the first start; every static method reads this one instance.
     */
    private static LegacyGPGSApi mInstance = null;

    /**
     * Gets the ID token from handleSignInResult, always on the GL thread.
     */
    private static native void onLogin(String token);
    private static native void onLogout();

    public static void onPause() {

    }

    public static void onResume() {

    }

    static void initialize() {

    }

    /**
     * Only the first call builds the client; later calls log and take the new activity, as login
     * and the error dialogs need a live one.
     */
    public static void start(AppActivity activity) {

        if (mInstance == null) {

            mInstance = new LegacyGPGSApi();
            mInstance.mActivity = activity;

            // Games sign-in that also asks for a server auth code, an ID token and the email, with
            // both requests using the same server client id resource; without requestIdToken the
            // token passed to onLogin would be null.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestServerAuthCode(activity.getString(R.string.server_client_id))
                    .requestIdToken(activity.getString(R.string.server_client_id))
                    .requestEmail().build();
            mInstance.mGoogleSignInClient = GoogleSignIn.getClient(mInstance.mActivity, gso);

            if (mInstance == null) {
                initialize();
            }

            // Clears any earlier session's account, so the player starts signed out until login
            // succeeds; signOut runs asynchronously.
            logout();

        } else {
            mInstance.mActivity = activity;
            Log.d(TAG, "Error");
        }

    }

    /**
     * Requires start. The outcome comes back only through onActivityResult below.
     */
    static void login() {
        Intent signInIntent = mInstance.mGoogleSignInClient.getSignInIntent();
        mInstance.mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Returns before the sign-out has finished, since the Task from signOut is not awaited.
     */
    static void logout() {
        mInstance.mGoogleSignInClient.signOut();
    }

    /**
     * Requires start() to have run; mInstance is dereferenced without a check. The signed-in
     * account is what counts: nothing connects the client's GoogleApiClient view.
     */
    static Boolean isLoggedIn() {

        return GoogleSignIn.getLastSignedInAccount(mInstance.mActivity) != null;
    }

    public static void onDestroy() {

    }

    /**
     * Does nothing before start or for any request code other than RC_SIGN_IN; resultCode is used
     * only to choose the error dialog.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mInstance != null) {
            if (requestCode == RC_SIGN_IN) {

                // The account task built from the result intent is already complete, so getResult
                // in handleSignInResult does not block.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (!handleSignInResult(task)) {
                    showActivityResultError(mInstance.mActivity,requestCode,resultCode, "Google Play Services SignIn Error");
                }
            }
        }
    }

    /**
     * Returns true once the token is posted and false when getResult rethrows the sign-in failure
     * as an ApiException, which includes a cancelled sign-in.
     */
    private static boolean handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            final String email = account.getEmail();

            Log.d(TAG, "ID user: " + email);
            // The result arrives on the UI thread, but the native callback has to run on the GL
            // thread.
            mInstance.mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onLogin(account.getIdToken());
                }
            });

            return true;

        } catch (ApiException e) {

            Log.d(TAG, "exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Same dialog as the two-argument makeSimpleDialog, but shown at once.
     */
    public static void showAlert(Activity activity, String message) {
        (new AlertDialog.Builder(activity)).setMessage(message)
                .setNeutralButton(android.R.string.ok, null).create().show();
    }

    // Shows an error dialog for a failed activity result.
    public static void showActivityResultError(Activity activity,int requestCode, int actResp, String failureReason) {
        // Without an activity there is no context for a dialog, so the failure is only logged.
        if (activity == null) {
            Log.e("BaseGameUtils", "*** No Activity. Can't show failure dialog!");
            return;
        }
        Dialog errorDialog = null;

        // Only 10002, 10003 and 10004 have fixed messages. Every other code, for example 0,
        // reaches default, where the dialog comes from the current Play services status.
        switch (actResp) {
            case 10002: errorDialog = makeSimpleDialog(activity, "Google play services: signIn failed");
                break;
            case 10003: errorDialog = makeSimpleDialog(activity, "GPGS: License failed");
                break;
            case 10004: errorDialog = makeSimpleDialog(activity, "Google play services: configuration failed");
                break;
            // The empty block has no break, so 10005 and 10006 fall into default.
            case 10005:
            case 10006: {
            }
            default: {
                // No meaningful Activity Response code, so generate default Google
                // Play services dialog
                final int servicesErrorCode = GooglePlayServicesUtil
                        .isGooglePlayServicesAvailable(activity);

                // getErrorDialog gives null when the status needs no resolution dialog, as when
                // services are available; failureReason is then shown instead.
                errorDialog = GooglePlayServicesUtil.getErrorDialog(servicesErrorCode,
                        activity, requestCode, null);

                if (errorDialog == null) {
                    // No default Google Play Services error, so create a fallback
                    Log.e("BaseGamesUtils",
                            "No standard error dialog available. Making fallback dialog.");
                    errorDialog = makeSimpleDialog(activity,
                            failureReason);
                }
            }
        }

        // Not null on any path: each case assigns a dialog, and default falls back to a simple
        // dialog.
        errorDialog.show();
    }

    /**
     * Builds an alert dialog with the given message and an OK button.
     *
     * @param activity The current activity.
     */
    public static Dialog makeSimpleDialog(Activity activity, String text) {
        // Created but not shown; the caller calls show.
        return (new AlertDialog.Builder(activity)).setMessage(text)
                .setNeutralButton(android.R.string.ok, null).create();
    }

    /**
     * Builds an alert dialog with the given title, message and an OK button.
     *
     * @param activity The current activity.
     */
    public static Dialog makeSimpleDialog(final Activity activity, String title, String text) {
        return (new AlertDialog.Builder(activity)).setTitle(title).setMessage(text)
                .setNeutralButton(android.R.string.ok, null).create();
    }
}
