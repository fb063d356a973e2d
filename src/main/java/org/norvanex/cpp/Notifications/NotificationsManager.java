/*
 * Requests the notification permission on Android 13 and later and forwards the request and its
 * result to native code on the GL thread. requestPushNotificationsPermissions uses the activity
 * saved by start.
 */
package org.norvanex.cpp.Notifications;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import org.norvanex.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class NotificationsManager {

    private static NotificationsManager mInstance = null;
    AppActivity mActivity = null;

    public static void start(AppActivity activity) {
        if (null == mInstance) {
            mInstance = new NotificationsManager();
            mInstance.mActivity = activity;
        }
    }

    private static native void logShowRequestPermission();

    private static native void logSetPermissionState(boolean state);

    public static void requestPushNotificationsPermissions() {
        // On API levels below 33 this permission does not exist, so nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asks only when the permission is denied and no rationale is due, and logs the
            // request first; in every other case it does nothing.
            if (ContextCompat.checkSelfPermission(mInstance.mActivity,
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(mInstance.mActivity,
                            Manifest.permission.POST_NOTIFICATIONS)) {
                Cocos2dxHelper.runOnGLThread(NotificationsManager::logShowRequestPermission);
                ActivityCompat.requestPermissions(mInstance.mActivity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        AppActivity.PERMISSIONS_REQUEST_POST_NOTIFICATIONS_STATE);
            }
        }
    }

    /**
     * Results for any other permission are ignored, and Objects.equals tolerates a null
     * permission.
     */
    public static void onSetPermissionState(String permission, int state) {
        if (Objects.equals(permission, Manifest.permission.POST_NOTIFICATIONS)) {
            Cocos2dxHelper.runOnGLThread(() -> {
                logSetPermissionState(state == PackageManager.PERMISSION_GRANTED);
            });
        }
    }

}
