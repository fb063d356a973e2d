/*
 * Drives Play in-app updates through the single instance that start creates. init asks the update
 * manager for the current update info, stores it, and sends native code a JSON state saying
 * whether immediate and flexible updates are available. Native code then calls
 * startImmediateUpdate or startFlexibleUpdate, both of which reuse that stored info. A flexible
 * update registers a listener that signals onUpdateLoaded when the download finishes, after which
 * installFlexibleUpdate applies it. The lifecycle hooks resume an interrupted immediate update,
 * register or unregister the listener, and report a non-OK update result as onCancel.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class InAppUpdate {

    private AppUpdateManager mAppUpdateManager;
    private AppActivity mActivity;
    static final String TAG = "[in app update]";
    /**
     * Set when a flexible update starts and never cleared. From then on, onResume registers the
     * listener again instead of looking for an interrupted immediate update.
     */
    private Boolean flexibleUpdateStarted = false;
    /**
     * Info captured by init's success callback. It is null until that callback runs, and the two
     * start methods pass it to the manager as is.
     */
    private AppUpdateInfo appUpdateInfo;

    /**
     * Request code passed to every update flow; onActivityResult handles only results that carry
     * it.
     */
    private static final int REQUEST_CODE_APP_UPDATE = 100;

    private static final String IN_APP_UPDATE_CANCEL_MSG = "Cancel";
    private static final String IN_APP_UPDATE_APP_IS_READY = "An update has just been downloaded.";
    private static final String IN_APP_UPDATE_RESTART_BUTTON = "RESTART";

    private static InAppUpdate mInstance;

    /**
     * Reacts only to DOWNLOADED, posting onUpdateLoaded to the GL thread; other install states are
     * ignored.
     */
    private InstallStateUpdatedListener installStateUpdatedListener = new InstallStateUpdatedListener() {

        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                Log.d(TAG, " flexible update downloaded");
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run() {
                        onUpdateLoaded();
                    }
                });
            }
        }
    };

    /**
     * Update support needs API level 21 (Lollipop) or later. Below it, start, onActivityResult,
     * onResume and onStop return without acting.
     */
    private static boolean checkSdkVersion() {
        boolean ret;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * The activity is set before init, because init passes it to the manager factory. Repeated
     * calls only take the new activity, which starts the update flows from then on.
     */
    public static void start(AppActivity activity) {
        if (!checkSdkVersion()) {
            return;
        }

        if (mInstance == null) {
            mInstance = new InAppUpdate();
            mInstance.mActivity = activity;
            mInstance.init();
        } else {
            mInstance.mActivity = activity;
        }
    }

    /**
     * Any result other than RESULT_OK for the update request code, such as the user dismissing the
     * flow, is reported to native code as onCancel. Other request codes are ignored.
     */
    public static void onActivityResult(final int requestCode,final int resultCode,Intent data) {
        if (!checkSdkVersion()) {
            return;
        }

        if (requestCode == REQUEST_CODE_APP_UPDATE) {
            if (resultCode != Activity.RESULT_OK) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run() {
                        onCancel();
                    }
                });
            }
        }
    }

    /**
     * Requires start to have created mInstance. Resumes an immediate update that is already in
     * progress when the app returns to the foreground. After a flexible update was started, it
     * registers the install-state listener again instead, as onStop unregisters it.
     */
    public static void onResume(){
        if (!checkSdkVersion()) {
            return;
        }

        if(!mInstance.flexibleUpdateStarted) {
            mInstance.mAppUpdateManager
                    .getAppUpdateInfo()
                    .addOnSuccessListener(
                            new OnSuccessListener<AppUpdateInfo>() {
                                @Override
                                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                                    if (appUpdateInfo.updateAvailability()
                                            == UpdateAvailability
                                            .DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                                        // If an in-app update is already running, resume the update.
                                        try {
                                            mInstance.mAppUpdateManager.startUpdateFlowForResult(
                                                    appUpdateInfo,
                                                    AppUpdateType.IMMEDIATE,
                                                    mInstance.mActivity,
                                                    REQUEST_CODE_APP_UPDATE);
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

    /**
     * Needs mInstance from start. Unregisters the listener while the activity is stopped; onResume
     * registers it again only after a flexible update was started.
     */
    public static void onStop() {
        if (!checkSdkVersion()) {
            return;
        }

        if(mInstance.mAppUpdateManager != null)
            mInstance.mAppUpdateManager.unregisterListener(mInstance.installStateUpdatedListener);
    }

    /**
     * Uses the info stored by init, so it must run after init's callback; the flow's result comes
     * back through onActivityResult.
     */
    public static void startImmediateUpdate(){

        try {
            Log.d(TAG, "startImmediateUpdate()");
            mInstance.mAppUpdateManager.startUpdateFlowForResult(
                    mInstance.appUpdateInfo,
                    // Or 'AppUpdateType.FLEXIBLE' for flexible updates.
                    AppUpdateType.IMMEDIATE,
                    // The current activity making the update request.
                    mInstance.mActivity,
                    // Include a request code to later monitor this update request
                    REQUEST_CODE_APP_UPDATE);

        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the flag and registers the listener before launching the flow. onUpdateLoaded then
     * fires when this download finishes, and onResume keeps registering the listener again.
     */
    public static void startFlexibleUpdate(){

        try {
            Log.d(TAG, "startFlexibleUpdate()");
            mInstance.flexibleUpdateStarted = true;
            mInstance.mAppUpdateManager.registerListener(mInstance.installStateUpdatedListener);
            mInstance.mAppUpdateManager.startUpdateFlowForResult(
                    mInstance.appUpdateInfo,
                    AppUpdateType.FLEXIBLE,
                    // The current activity making the update request.
                    mInstance.mActivity,
                    // Include a request code to later monitor this update request
                    REQUEST_CODE_APP_UPDATE);

        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs the flexible update that onUpdateLoaded reported as downloaded.
     */
    public static void installFlexibleUpdate() {
        Log.d(TAG, "installFlexibleUpdate()");
        mInstance.mAppUpdateManager.completeUpdate();
    }

    /**
     * Creates the manager for the activity that start set and asks once for the update info. If
     * the request fails, no state is sent, since only a success listener is added.
     */
    private void init(){
        mAppUpdateManager = AppUpdateManagerFactory.create(mActivity);

        // Returns a task that yields the current update info.
        Task<AppUpdateInfo> appUpdateInfoTask = mAppUpdateManager.getAppUpdateInfo();

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                InAppUpdate.this.appUpdateInfo = appUpdateInfo;
                // A type counts as available only when an update is available and the platform
                // allows that type. For example, UPDATE_AVAILABLE with only IMMEDIATE allowed
                // gives immediateUpdateAvailable true and flexibleUpdateAvailable false.
                Boolean isUpdateAvailable = appUpdateInfo.updateAvailability()
                        == UpdateAvailability.UPDATE_AVAILABLE;
                Boolean isFlexibleUpdateAllowed = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE);
                Boolean isImmediateUpdateAllowed = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);

                JSONObject state = new JSONObject();

                // A failed put is ignored, and the state is sent without the remaining keys.
                try {
                    state.put("immediateUpdateAvailable", isUpdateAvailable && isImmediateUpdateAllowed);
                    state.put("flexibleUpdateAvailable", isUpdateAvailable && isFlexibleUpdateAllowed);
                }
                catch(Exception e){
                }

                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run() {
                        setState(state.toString());
                    }
                });
            }
        });

    }

    /**
     * Native callbacks for a finished download, a cancelled update and the JSON availability
     * state.
     */
    public static native void onUpdateLoaded();
    public static native void onCancel();
    public static native void setState(final String state);
}
