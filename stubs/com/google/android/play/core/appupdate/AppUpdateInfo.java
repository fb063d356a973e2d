// Stand-in for Play Core's AppUpdateInfo: whether an update is available and which update types it allows.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {

    private final int updateAvailability;
    private final int[] allowedUpdateTypes;

    public AppUpdateInfo(int updateAvailability, int... allowedUpdateTypes) {
        this.updateAvailability = updateAvailability;
        this.allowedUpdateTypes = allowedUpdateTypes;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        for (int allowedUpdateType : allowedUpdateTypes) {
            if (allowedUpdateType == appUpdateType) {
                return true;
            }
        }
        return false;
    }
}
