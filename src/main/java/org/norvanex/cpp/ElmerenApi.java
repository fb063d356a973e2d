/*
 * Static bridge to ElmerenSdk, with one instance whose only state is a weak reference to the
 * activity given to start. Calls that need an activity fetch it through getActivity and return
 * quietly when it is gone or start never ran. Notification setup enables the SDK, registers a
 * Firebase Cloud Messaging token once it arrives, and replays a pending notification action.
 */
package org.norvanex.cpp;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.elmeren.sdk.android.ElmerenPlayer;
import com.elmeren.sdk.android.ElmerenSdk;

import java.lang.ref.WeakReference;

import org.norvanex.cpp.Notifications.NotificationsUtils;

public class ElmerenApi {
    private static final String TAG = "ElmerenApi";

    private static ElmerenApi mInstance;

    /**
     * Weak, so this class does not keep the activity alive; once the activity is collected, each
     * activity-based call becomes a no-op with a warning.
     */
    private WeakReference<AppActivity> mActivityRef = null;

    /**
     * Only the first call takes effect; a later call logs an error and keeps the first activity.
     */
    public static void start(AppActivity activity) {
        Log.d(TAG, "start");

        if (mInstance == null) {
            mInstance = new ElmerenApi();
            mInstance.mActivityRef = new WeakReference<>(activity);
        } else {
            Log.e(TAG, "Singleton error");
        }
    }

    public static void initialize(String token, String language) {
        AppActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The SDK receives the language before the token, the reverse of this method's parameter
        // order.
        ElmerenSdk.initialize(activity, language, token);
    }

    /**
     * Needs no activity, so it works even before start; the nickname is also stored as a custom
     * field named nickname.
     */
    public static void setPlayer(String id, String nickname) {
        ElmerenSdk.setPlayer(new ElmerenPlayer().setId(id).setName(nickname));

        ElmerenSdk.addField("nickname", nickname);
    }

    /**
     * Records the language as a custom field first, then switches the SDK language.
     */
    public static void setLanguage(String lang) {
        ElmerenSdk.addField("language", lang);

        ElmerenSdk.setLanguage(lang);
    }

    public static void addField(String key, String field) {
        ElmerenSdk.addField(key, field);
    }

    public static void openSupport() {
        AppActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        ElmerenSdk.openSupport(activity);
    }

    public static void openResource(String key) {
        AppActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        ElmerenSdk.openResource(activity, key);
    }

    /**
     * Notifications are disabled before the reset; through this class, only initializeNotification
     * turns them back on.
     */
    public static void reset() {
        ElmerenSdk.disableNotifications();
        ElmerenSdk.reset();
    }

    // notifications

    public static void initializeNotification() {
        final var activity = getActivity();
        if (activity == null) {
            return;
        }

        if (NotificationsUtils.areNotificationsEnabled(activity)) {
            enableNotifications();
        }
    }

    /**
     * Runs only when a player is set, the SDK holds a pending action and an activity is available;
     * any missing piece returns silently.
     */
    public static void handlePendingNotificationAction() {
        if (ElmerenSdk.getPlayer() == null) {
            return;
        }

        if (!ElmerenSdk.hasPendingNotificationAction()) {
            return;
        }

        AppActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        ElmerenSdk.handlePendingNotificationAction(activity);
    }

    /**
     * Returns true after letting the SDK handle a message whose data it recognizes; otherwise
     * returns false and leaves the message to the caller.
     */
    public static boolean handleNotification(RemoteMessage remoteMessage) {
        if (ElmerenSdk.isElmerenNotification(remoteMessage.getData())) {
            ElmerenSdk.handleNotification(false, remoteMessage.getData());
            return true;
        }
        return false;
    }

    public static void setFcmToken(String token) {
        ElmerenSdk.registerPushToken(token, "fcm");
    }

    /**
     * The token request is asynchronous: the listener registers the token later, while
     * handlePendingNotificationAction runs at once without waiting. A failed task, or a null or
     * empty token, is logged and nothing is registered.
     */
    private static void enableNotifications() {
        ElmerenSdk.enableNotifications();

        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.e(TAG, "Failed to get FCM token", task.getException());
                        return;
                    }

                    String token = task.getResult();
                    if (token == null || token.isEmpty()) {
                        Log.w(TAG, "FCM token is null or empty");
                        return;
                    }

                    setFcmToken(token);
                }
            });

        handlePendingNotificationAction();
    }

    /**
     * Null when start never ran or the activity was collected; each null result logs a warning.
     */
    private static AppActivity getActivity() {
        AppActivity res = mInstance != null && mInstance.mActivityRef != null ? mInstance.mActivityRef.get() : null;
        if (res == null) {
            Log.w(TAG, "Activity reference is null");
        }
        return res;
    }
}
