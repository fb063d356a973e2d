/*
 * Plays one of three platform haptic patterns on the activity window's decor view, posted to the
 * UI thread. init binds the activity once and ignores later calls, so a run method called before
 * init throws on the null instance.
 */
package org.norvanex.cpp;

import android.view.HapticFeedbackConstants;

public class HapticFeedback {
    protected AppActivity _activity;

    protected static HapticFeedback _instance;

    public static void init(AppActivity activity) {
        if (_instance != null) {
            return;
        }

        _instance = new HapticFeedback();
        _instance._activity = activity;
    }

    public static void runLightFeedback() {
        _instance.runHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    public static void runMediumFeedback() {
        _instance.runHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    public static void runHeavyFeedback() {
        _instance.runHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    private void runHapticFeedback(final int constantId)
    {
        if (_instance._activity == null) {
            return;
        }

        _instance._activity.runOnUiThread(() -> _instance._activity.getWindow().getDecorView().performHapticFeedback(constantId));
    }
}
