/*
 * Runs a Google Sign-In flow for native code through one static instance built in start(). Its
 * client asks for a server auth code, an ID token and email, using the server client id string
 * resource. login launches the sign-in intent. When the activity forwards the result to
 * onActivityResult, the returned account's ID token goes to native onLogin on the GL thread, or an
 * error dialog is shown. Apart from onActivityResult, methods use the instance without a null
 * check, so start() must come first.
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

public class GoogleSignInApi {
    private final static Boolean DEBUG = false;

    private final static String TAG = "GoogleSignInApi";
    /**
     * Request code that onActivityResult matches to pick out this flow's result; other codes are
     * ignored.
     */
    private final static int RC_SIGN_IN = 9202;

    private static GoogleSignInApi _instance = null;

    private GoogleSignInClient _googleSignInClient;
    private AppActivity _activity;

    private GoogleSignInApi(AppActivity activity) {
        this._activity = activity;

        String serverClientId = null;
        if (DEBUG) {
            // Web application client ID
            serverClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
        } else {
            serverClientId = activity.getString(R.string.server_client_id);
        }
        // The same server client id serves both the server auth code and the ID token request.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestServerAuthCode(serverClientId)
            .requestIdToken(serverClientId)
            .requestEmail()
            .build();
        this._googleSignInClient = GoogleSignIn.getClient(this._activity, gso);
    }

    public static void start(AppActivity activity) {
        // Repeated starts keep the first instance; a recreated activity replaces the old one, as
        // login and the error dialogs need a live activity.
        if (_instance == null) {
            _instance = new GoogleSignInApi(activity);
            // Signs out any cached account when the instance is first created, so the first
            // session does not start with the previous sign-in.
            logout();
        } else {
            _instance._activity = activity;
            Log.d(TAG, "start error _instance is null");
        }
    }

    static void initialize() {
    }

    static Boolean isLoggedIn() {
        // Like login and logout, this requires start(); _instance is used without a null check.
        // The signed-in account is what counts: nothing connects the client's GoogleApiClient view.
        return GoogleSignIn.getLastSignedInAccount(_instance._activity) != null;
    }

    static void login() {
        // The outcome arrives only through onActivityResult, which the activity has to forward.
        Intent signInIntent = _instance._googleSignInClient.getSignInIntent();
        _instance._activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    static void logout() {
        _instance._googleSignInClient.signOut();
    }

    public static void onResume() {
    }
    public static void onPause() {
    }

    public static void onDestroy() {
    }

    private static boolean handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed, which turns into a false return.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String userId = account.getEmail();
            final String serverAuthToken = account.getServerAuthCode();
            final String idToken = account.getIdToken();
            // The email is only logged. The server auth code is read but not sent on.
            Log.d(TAG, "handleSignInResult ID user: " + userId + " hasToken: " + (idToken != null) + " hasServerAuthToken: " + (serverAuthToken != null));
            _instance._activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // The ID token goes to native code even when it is null; success depends only
                    // on getting an account.
                    onLogin(idToken);
                }
            });
            return true;
        } catch (ApiException e) {
            Log.d(TAG, "handleSignInResult exception: " + e.getMessage());
            return false;
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode + ", RC_SIGN_IN: " + RC_SIGN_IN);
        if (_instance == null) {
            Log.d(TAG, "onActivityResult error _instance is null");
            return;
        }
        // Results for any other request code pass through untouched.
        if (requestCode == RC_SIGN_IN) {
            Log.d(TAG, "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (!handleSignInResult(task)) {
                // The dialog is chosen from resultCode, not from the ApiException.
                showActivityResultError(_instance._activity, requestCode, resultCode, "Google Play Services SignIn Error");
            }
        }
    }

    public static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setNeutralButton(android.R.string.ok, null).create().show();
    }

    private static native void onLogin(String accessToken);
    private static native void onLogout();

    public static void showActivityResultError(Activity activity, int requestCode, final int actResp, String resultMessage) {
        if (activity == null) {
            Log.e(TAG, "showActivityResultError error activity is null. Can't show failure dialog!");
            return;
        }

        Dialog errorDialog = null;
        // Three result codes get fixed messages. Any other, such as 0, asks Play services for its
        // standard dialog for the current availability status and falls back to a simple dialog
        // with resultMessage when there is none.
        switch (actResp) {
            case 10002:
                errorDialog = makeSimpleDialog(activity, "Google play services: signIn failed");
                break;
            case 10003:
                errorDialog = makeSimpleDialog(activity, "Google play services: License failed");
                break;
            case 10004:
                errorDialog = makeSimpleDialog(activity, "Google play services: configuration failed");
                break;
            default:
                errorDialog = GooglePlayServicesUtil.getErrorDialog(
                    GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity), activity, requestCode, null);
                if (errorDialog == null) {
                    Log.e(TAG, "showActivityResultError. No standard error dialog available. Making fallback dialog.");
                    errorDialog = makeSimpleDialog(activity, resultMessage);
                }
                break;
        }

        errorDialog.show();
    }

    public static Dialog makeSimpleDialog(Activity activity, String message) {
        // Single OK button that only dismisses the dialog.
        return (new AlertDialog.Builder(activity)).setMessage(message).setNeutralButton(android.R.string.ok, null)
            .create();
    }

    public static Dialog makeSimpleDialog(Activity activity, String title, String message) {
        return (new AlertDialog.Builder(activity)).setTitle(title).setMessage(message)
            .setNeutralButton(android.R.string.ok, null).create();
    }
}
