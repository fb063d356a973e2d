/*
 * Receives Firebase Cloud Messaging callbacks and keeps the device token and a foreground flag for
 * the game's native side. start builds one static instance holding the activity, and onResume and
 * onPause set that instance's flag, which decides whether incoming data messages are posted.
 * onNewToken stores the token in a static field read by getNewToken and passes it, with the stored
 * activity, to AFApi. requestFcmToken asks Firebase for the current token and hands it to native
 * onRequestFcmToken on the GL thread.
 */
package org.cocos2dx.cpp.Notifications;

import com.braze.push.BrazeFirebaseMessagingService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.totalbattle.R;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Statistics.AFApi;
import org.cocos2dx.lib.Cocos2dxHelper;

public class FcmPushNotificationsService extends FirebaseMessagingService {
    /**
     * Assigned only by start, and only while it is still null, so the first activity passed in
     * stays for the life of the process.
     */
    private static FcmPushNotificationsService mInstance;
    /**
     * Starts true, so messages are suppressed until onPause has run on the started instance.
     */
    private boolean isAppForeground = true;

    /**
     * Static so that a token delivered to any instance of the service can be read by the static
     * getNewToken.
     */
    private static String token = null;
    private AppActivity mActivity = null;

    public static void start(AppActivity activity) {
        if(mInstance == null) {
            mInstance = new FcmPushNotificationsService();
            mInstance.mActivity = activity;
        }
    }

    public static void onResume() {
        if(mInstance != null ) {
            mInstance.isAppForeground = true;
        }
    }

    public static void onPause() {
        if(mInstance != null ) {
            mInstance.isAppForeground = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewToken(String newToken) {
        // Cached before the instance check, so getNewToken still returns it when start was never
        // called.
        token = newToken;

        // The system's instance holds no activity; the one start made does.
        if(mInstance != null) {
            AFApi.updateServerUninstallToken(mInstance.mActivity,newToken);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Braze displays its own pushes
        final boolean isBrazeMessage = BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, remoteMessage);
        if (isBrazeMessage) {
            return;
        }

        // While the app is in the foreground the message is dropped, not queued for later.
        if (needShowMessage()) {
            // A payload with an empty data map, or one carrying the "af-uinstall-tracking" key,
            // posts nothing.
            if (remoteMessage.getData().size() != 0 && !remoteMessage.getData().containsKey("af-uinstall-tracking")) {
                String title = remoteMessage.getData().get("title");
                final String text = remoteMessage.getData().get("body");
                final String type = remoteMessage.getData().get("type");

                // Only the title has a fallback; a null body makes showNotification return without
                // posting.
                if(title == null || title.isEmpty()) {
                    title = getString(R.string.app_name);
                }

                NotificationsUtils.showNotification(getBaseContext(), title, text, type);
            }
        }
    }

    /**
     * Returns an empty string rather than null when no token has arrived.
     */
    public static String getNewToken() {
        String fcmToken = "";
        if(token != null) {
            fcmToken = token;
        }
        return fcmToken;
    }

    public static boolean getAreNotificationsEnabled() {
        // Reads the activity stored by start, so start must have run before this is called.
        return NotificationsUtils.areNotificationsEnabled(mInstance.mActivity);
    }

    public static void requestFcmToken() {
        // Asynchronous: the result arrives later through the listener, and the token is never
        // returned to the caller directly.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed request reports nothing and is not retried.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // This local shadows the static field, so a requested token is not cached
                        // for getNewToken.
                        final String token = task.getResult();
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                onRequestFcmToken(token);
                            }
                        });
                    }
                });
    }

    private native static void onRequestFcmToken(String token);

    /**
     * With no started instance there is no foreground state, so every message passes this check.
     */
    private static boolean needShowMessage() {
        if(mInstance != null) {
            return !mInstance.isAppForeground;
        }
        return true;
    }
}
