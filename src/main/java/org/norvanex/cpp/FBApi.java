/*
 * Wraps Facebook SDK login and app events for the native code. start stores the single instance
 * and activity. initialize, given a non-empty app id, configures the SDK and runs onInitialized,
 * which turns on event logging, checks the cached token, tracks token changes and registers the
 * login callback. A login result comes back through onActivityResult to callbackManager; on
 * success, the user id and token go to native onLogin on the GL thread.
 */
package org.norvanex.cpp;

import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Objects;

public class FBApi {
    static final String TAG = "FBApi";
    private static FBApi mInstance = null;
    private AccessTokenTracker accessTokenTracker;
    private AccessToken accessToken;
    private CallbackManager callbackManager;
    private AppEventsLogger logger;
    private AppActivity mActivity;
    private String applicationId = "";

    //Make sure it be called before using any plugin features
    public static void start(AppActivity activity) {
        // Later calls are ignored, so the activity from the first call is kept.
        if(mInstance == null)
        {
            mInstance = new FBApi();
            mInstance.mActivity = activity;
        }

    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // callbackManager exists only after onInitialized, so activity results that arrive earlier
        // are dropped.
        if (mInstance != null && mInstance.callbackManager != null)
            mInstance.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public static void initialize(final String appId, final String clientToken) {
        Log.d(TAG, "initialize " + appId);
        // An empty appId returns before onInitialized, which leaves callbackManager null and the
        // login callback unregistered.
        if (Objects.equals(appId, "")) {
            Log.d(TAG, "Invalid appId");
            return;
        }

        mInstance.applicationId = appId;
        FacebookSdk.setApplicationId(appId);
        FacebookSdk.setClientToken(clientToken);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        FacebookSdk.fullyInitialize();
        mInstance.onInitialized();
    }

    void onInitialized() {
        AppEventsLogger.activateApp(mInstance.mActivity.getApplication());
        mInstance.logger = AppEventsLogger.newLogger(mInstance.mActivity.getApplication());

        mInstance.accessToken = AccessToken.getCurrentAccessToken();
        mInstance.callbackManager = CallbackManager.Factory.create();

        if (mInstance.accessToken != null) {
            // An expired cached token is cleared at once through logout, which also tells the
            // native side through onLogout.
            if (mInstance.accessToken.isExpired()) {
                Log.d(TAG, "Token isExpired");
                logout();
            }
            else {
                Log.d(TAG, "User ID: "
                        + mInstance.accessToken.getUserId());
            }
        }
        else {
            Log.d(TAG, "Token is null");
        }

        // Keeps mInstance.accessToken in step with the SDK's current token, including a null token
        // after logout, so isLoggedIn reflects changes made outside the login callback.
        mInstance.accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
                mInstance.accessToken = newAccessToken;

                if (newAccessToken != null) {
                    Log.d(TAG, "User ID: "
                            + newAccessToken.getUserId());
                }

            }
        };

        LoginManager.getInstance().registerCallback(mInstance.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "User ID: "
                        + loginResult.getAccessToken().getUserId());

                mInstance.accessToken = loginResult.getAccessToken();
                // The id and token are copied into finals so the lambda posted to the GL thread
                // carries their values.
                final String userId = loginResult.getAccessToken().getUserId();
                final String token = loginResult.getAccessToken().getToken();
                mInstance.mActivity.runOnGLThread(() -> onLogin(userId, token));
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "onCancel");
            }

            @Override
            public void onError(FacebookException err) {
                Log.d(TAG, "onError ");
            }
        });
    }

    public static void login() {
        Log.d(TAG, "login");
        // Asks only for public_profile; the result arrives through onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(mInstance.mActivity, Arrays.asList("public_profile"));
    }

    public static void logout() {
        LoginManager.getInstance().logOut();
        // Native onLogout is posted whether or not a session existed.
        mInstance.mActivity.runOnGLThread(() -> FBApi.onLogout());
    }

    public static Boolean isLoggedIn() {

        // Returns false before onInitialized has read a token, because accessToken is still null;
        // start must still have run, or mInstance is null.
        if (mInstance.accessToken == null || mInstance.accessToken.isExpired()) {
            return false;
        }
        else {
            return true;
        }
    }

    private static native void onLogin(String userId, String token);
    private static native void onLogout();
}
