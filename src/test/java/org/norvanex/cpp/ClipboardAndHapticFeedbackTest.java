/*
 * Checks two platform helpers against Robolectric's system shadows. Clipboard.copyToClipboard must
 * put the text on the primary clip labelled "suid". Each HapticFeedback strength must perform its
 * own constant on the activity's decor view, and idle runs before each reading so that the
 * feedback has been performed.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.View;

import org.junit.Test;

public class ClipboardAndHapticFeedbackTest extends AppActivityTestCase {

    @Test
    public void copyToClipboardPutsTheTextOnTheClipboard() {
        launch();
        Clipboard.copyToClipboard("SUID-4411");

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SUID-4411", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("suid", clipboard.getPrimaryClip().getDescription().getLabel().toString());
    }

    @Test
    public void feedbackStrengthsPickTheirHapticConstants() {
        launch();
        View decor = activity.getWindow().getDecorView();

        HapticFeedback.runLightFeedback();
        idle();
        // Only the most recent feedback can be read, so the three strengths are checked one call
        // at a time, each followed by its own assertion.
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(decor).lastHapticFeedbackPerformed());
        HapticFeedback.runMediumFeedback();
        idle();
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(decor).lastHapticFeedbackPerformed());
        HapticFeedback.runHeavyFeedback();
        idle();
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(decor).lastHapticFeedbackPerformed());
    }
}
