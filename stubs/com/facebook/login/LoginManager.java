// Stand-in for the Facebook SDK's LoginManager. There is no Facebook app or server here: the login screen answers
// at once, on the main looper, through the registered CallbackManager as an activity result. It ends cancelled
// unless a test sets loginAnswer, the token the user logs in with; a success makes it the current token.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final int LOGIN_REQUEST_CODE = 0xFB00;

    // Test hook: the token the next logins answer with; null ends them cancelled.
    public static AccessToken loginAnswer = null;

    private static LoginManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CallbackManager callbackManager;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        // Never calls onError here; the Facebook SDK reports failed logins through it.
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            AccessToken token = loginAnswer;
            if (resultCode == Activity.RESULT_OK && token != null) {
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onCancel();
            }
        });
    }

    /**
     * Activity and permissions are ignored: any success grants the test's token, while the
     * Facebook SDK asks the user for them.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        CallbackManager manager = callbackManager;
        int resultCode = loginAnswer != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        if (manager != null) {
            mainHandler.post(() -> manager.onActivityResult(LOGIN_REQUEST_CODE, resultCode, null));
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
