/*
 * Checks for and runs Play in-app updates, and reports to native code through setState, onCancel
 * and onUpdateLoaded. start creates the singleton, whose init fetches update info once, caches it,
 * and sends native code a JSON availability state. Native code then chooses startImmediateUpdate
 * or startFlexibleUpdate, and both reuse that cached info, so they depend on init's query having
 * succeeded. The flexible path registers a listener that reports when the download finishes, after
 * which installFlexibleUpdate applies it. The activity lifecycle methods re-register or remove
 * that listener and resume an interrupted immediate update.
 */
package org.norvanex.cpp;

import static android.app.Activity.RESULT_OK;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class InAppUpdate {

    static final String TAG = "[in app update]";

    private static InAppUpdate mInstance;

    private AppActivity mActivity;

    private AppUpdateManager mAppUpdateManager;

    /**
     * Request code passed to every update flow and matched in onActivityResult.
     */
    private final static int REQUEST_CODE_APP_UPDATE = 100;

    private static final String IN_APP_UPDATE_RESTART_BUTTON = "RESTART";
    private static final String IN_APP_UPDATE_APP_IS_READY = "An update has just been downloaded.";
    private static final String IN_APP_UPDATE_CANCEL_MSG = "Cancel";

    /**
     * Set when a flexible update starts; onResume uses it to choose between re-registering the
     * download listener and resuming an immediate update.
     */
    private Boolean flexibleUpdateStarted = false;

    /**
     * Update info from init's query, reused by both start methods; null until that query succeeds.
     */
    private AppUpdateInfo appUpdateInfo;

    public static void start(AppActivity activity) {

        if(!checkSdkVersion()) return;

        // Only the first call builds the update manager and queries availability.
        if(mInstance == null) {
            mInstance = new InAppUpdate();
            mInstance.mActivity = activity;

            mInstance.init();
        } else {
            // A recreated activity starts the update flows from now on.
            mInstance.mActivity = activity;
        }
    }

    /**
     * Any non-OK result for the update request, including the user backing out, is reported to
     * native code as onCancel on the GL thread.
     */
    public static void onActivityResult(final int requestCode, final int resultCode, final Intent data ) {
        if(!checkSdkVersion()) return;

        if (requestCode == REQUEST_CODE_APP_UPDATE) {
            if (resultCode != RESULT_OK) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {

                    @Override
                    public void run() {
                        onCancel();
                    }
                });
            }
        }
    }

    /**
     * Without a flexible update, an immediate update that was already started and is still in
     * progress is resumed on return to the app. With one, the listener removed in onStop is
     * registered again so the download notice is not missed.
     */
    public static void onResume() {
        if(!checkSdkVersion()) return;

        if(!mInstance.flexibleUpdateStarted) {
            mInstance.mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        try {
                            mInstance.mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, mInstance.mActivity, REQUEST_CODE_APP_UPDATE);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            mInstance.mAppUpdateManager.registerListener(mInstance.installStateUpdatedListener);
        }
    }

    public static void onStop() {

        if(!checkSdkVersion()) return;

        if(mInstance.mAppUpdateManager != null) {
            mInstance.mAppUpdateManager.unregisterListener(mInstance.installStateUpdatedListener);
        }
    }

    public static native void setState(String msg);
    public static native void onCancel();
    public static native void onUpdateLoaded();

    /**
     * Shows the full-screen update using info cached by init; the result comes back through
     * onActivityResult.
     */
    public static void startImmediateUpdate() {
        try {
            Log.d(TAG, "startImmediateUpdate()");
            mInstance.mAppUpdateManager.startUpdateFlowForResult(mInstance.appUpdateInfo, AppUpdateType.IMMEDIATE, mInstance.mActivity, REQUEST_CODE_APP_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the listener before starting the flow, so a DOWNLOADED state reaches
     * onUpdateLoaded; the flag makes onResume re-register it after onStop.
     */
    public static void startFlexibleUpdate() {
        try {
            Log.d(TAG, "startFlexibleUpdate()");
            mInstance.flexibleUpdateStarted = true;
            mInstance.mAppUpdateManager.registerListener(mInstance.installStateUpdatedListener);
            mInstance.mAppUpdateManager.startUpdateFlowForResult(mInstance.appUpdateInfo, AppUpdateType.FLEXIBLE, mInstance.mActivity, REQUEST_CODE_APP_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a downloaded flexible update; meant to run after native code has received
     * onUpdateLoaded.
     */
    public static void installFlexibleUpdate()  {
        Log.d(TAG, "installFlexibleUpdate()");
        mInstance.mAppUpdateManager.completeUpdate();
    }

    private void init() {

        mAppUpdateManager = AppUpdateManagerFactory.create(mActivity);

        mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                InAppUpdate.this.appUpdateInfo = appUpdateInfo;

                // Both flags in the JSON also require UPDATE_AVAILABLE. With an update available
                // and only FLEXIBLE allowed, the state is immediateUpdateAvailable false and
                // flexibleUpdateAvailable true.
                Boolean immediateUpdateAvailable = appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
                Boolean flexibleUpdateAvailable = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE);
                Boolean immediateUpdateAllowed = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);

                JSONObject state = new JSONObject();
                try {
                    state.put("immediateUpdateAvailable", immediateUpdateAvailable && immediateUpdateAllowed);
                    state.put("flexibleUpdateAvailable", immediateUpdateAvailable && flexibleUpdateAvailable);
                }
                catch (Exception e) {}

                // The state object is sent to native code as a JSON string on the GL thread.
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        setState(state.toString());
                    }
                });
            }
        });
    }

    private static boolean checkSdkVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Reacts only to the DOWNLOADED status, and ignores progress and other states.
     */
    private InstallStateUpdatedListener installStateUpdatedListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                Log.d(TAG, " flexible update downloaded");
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onUpdateLoaded();
                    }
                });
            }
        }
    };
}
