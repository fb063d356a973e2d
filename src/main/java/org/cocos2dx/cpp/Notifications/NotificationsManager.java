/*
 * Requests the Android 13 notification permission and reports both the request and its outcome to
 * native code on the GL thread. start must run first, because requestPushNotificationsPermissions
 * uses the activity it stores. onSetPermissionState receives a permission result and ignores any
 * permission other than POST_NOTIFICATIONS.
 */
package org.cocos2dx.cpp.Notifications;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class NotificationsManager {
    AppActivity mActivity = null;
    private static NotificationsManager mInstance;

    public static void start(AppActivity activity){
        if(mInstance == null) {
            mInstance = new NotificationsManager();
            mInstance.mActivity = activity;
        }
    }

    private static native void logShowRequestPermission();

    private static native void logSetPermissionState(boolean isGranted);

    public static void requestPushNotificationsPermissions() {
        // Below API 33 the call does nothing, since no runtime permission exists for notifications
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asks only when the permission is denied and no rationale is due, which covers the
            // first request and also a permanent denial; in the latter case the system shows no
            // dialog.
            if (ContextCompat.checkSelfPermission(mInstance.mActivity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(mInstance.mActivity, Manifest.permission.POST_NOTIFICATIONS)) {

                // The request is logged before the dialog opens, and the log call is posted to the
                // GL thread where native code runs.
                Cocos2dxHelper.runOnGLThread(() -> logShowRequestPermission());
                ActivityCompat.requestPermissions(mInstance.mActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS},998);
            }
        }
    }

    public static void onSetPermissionState(String permission, int result) {
        if(Objects.equals(permission,Manifest.permission.POST_NOTIFICATIONS))
        {
            // Only PERMISSION_GRANTED maps to true; any other result is reported as false.
            Cocos2dxHelper.runOnGLThread(() -> logSetPermissionState(result == PackageManager.PERMISSION_GRANTED));
        }
    }
}
