/*
 * Keeps the latest pushed token and a weak reference to the activity in static fields, so static
 * helpers that are called without a service instance can reach them. start must run before
 * getActivity can return anything. A token arrives in one of two ways: the platform pushes it
 * through onNewToken, or requestFcmToken fetches it, and that path also hands it to native code on
 * the GL thread.
 */
package org.norvanex.cpp.Notifications;

import android.util.Log;

import com.braze.push.BrazeFirebaseMessagingService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.ref.WeakReference;

import org.norvanex.cpp.AppActivity;
import org.norvanex.cpp.Statistics.AFApi;
import org.norvanex.cpp.ElmerenApi;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Receives FCM callbacks. New tokens go to ElmerenApi and uninstall tracking; messages are offered
 * to Braze first.
 */
public class FcmPushNotificationsService extends FirebaseMessagingService {
    private static final String TAG = "FcmPushNotifications";

    /**
     * Only start sets mInstance. mNewToken is set only by onNewToken, not by requestFcmToken.
     */
    private static FcmPushNotificationsService mInstance = null;
    private static String mNewToken = null;

    private WeakReference<AppActivity> mActivityRef = null;

    /**
     * Only the first call stores an activity, and later calls are ignored. The weak reference does
     * not keep the activity alive; once it is collected, getActivity returns null.
     */
    public static void start(AppActivity activity) {
        if (null == mInstance) {
            mInstance = new FcmPushNotificationsService();
            mInstance.mActivityRef = new WeakReference<>(activity);
        }
    }

    @Override
    public void onNewToken(String token) {
        // Stored so that getNewToken can return it later.
        mNewToken = token;
        ElmerenApi.setFcmToken(token);

        // The token has already gone to ElmerenApi, so only uninstall tracking is skipped when
        // there is no activity.
        AppActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AFApi.updateServerUninstallToken(activity, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Braze consumes its own messages; everything else goes to ElmerenApi.
        if (BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, message)) {
            return;
        }
        ElmerenApi.handleNotification(message);
    }

    /**
     * Returns an empty string, never null, when no new token has arrived.
     */
    public static String getNewToken() {
        String result = "";

        if (mNewToken != null) {
            result = mNewToken;
        }

        return result;
    }

    /**
     * Returns false when no activity is available, after getActivity has logged a warning.
     */
    public static boolean getAreNotificationsEnabled() {
        AppActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        return NotificationsUtils.areNotificationsEnabled(activity);
    }

    /**
     * The fetch is asynchronous, and a failed task is dropped without logging. A fetched token
     * does not update mNewToken, so getNewToken does not see it.
     */
    public static void requestFcmToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String token = task.getResult();
                        ElmerenApi.setFcmToken(token);
                        // Send token to C++ app code.
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                onRequestFcmToken(token);
                            }
                        });
                    }
                });
    }

    /**
     * Null whenever start was never called or the activity has been collected.
     */
    private static AppActivity getActivity() {
        AppActivity activity = null;
        if (mInstance != null && mInstance.mActivityRef != null) {
            activity = mInstance.mActivityRef.get();
        }

        if (activity == null) {
            Log.w(TAG, "Activity reference is null");
        }
        return activity;
    }

    /**
     * Implemented in native code, and called only on the GL thread.
     */
    private static native void onRequestFcmToken(String token);
}
