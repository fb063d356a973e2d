// Stand-in for Play Core's AppUpdateManager: the Play Store has no update for this app unless a test sets one with
// setAppUpdateInfo; a started update flow opens the Play Store's update screen from the given activity;
// finishFlexibleDownload ends a started flexible download, telling the registered listeners (a set, so a listener
// registered twice hears it once).
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class AppUpdateManager {

    private final Set<InstallStateUpdatedListener> listeners = new LinkedHashSet<>();
    private AppUpdateInfo appUpdateInfo = new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE);
    private boolean flexibleDownloadStarted = false;

    AppUpdateManager() {
    }

    /**
     * For tests: the update the Play Store offers.
     */
    public void setAppUpdateInfo(AppUpdateInfo appUpdateInfo) {
        this.appUpdateInfo = appUpdateInfo;
    }

    /**
     * For tests: the started flexible download finishes.
     */
    public void finishFlexibleDownload() {
        if (!flexibleDownloadStarted) {
            return;
        }
        flexibleDownloadStarted = false;
        // Only DOWNLOADED is reported; the real manager also reports PENDING and DOWNLOADING
        // states first.
        InstallState state = new InstallState(InstallStatus.DOWNLOADED);
        for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onStateUpdate(state));
        }
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Tasks.forResult(appUpdateInfo);
    }

    /**
     * Returns false when the update does not allow that type, as no flow starts then.
     */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (appUpdateInfo == null || !appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) {
            return false;
        }
        if (appUpdateType == AppUpdateType.FLEXIBLE) {
            flexibleDownloadStarted = true;
        }
        Intent updateScreen = new Intent().setPackage("com.android.vending");
        activity.startIntentSenderForResult(PendingIntent.getActivity(activity, requestCode, updateScreen,
                PendingIntent.FLAG_IMMUTABLE).getIntentSender(), requestCode, null, 0, 0, 0);
        return true;
    }

    /**
     * Returns at once here; the real call installs the downloaded update and restarts the app.
     */
    public Task<Void> completeUpdate() {
        return Tasks.forResult(null);
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }
}
