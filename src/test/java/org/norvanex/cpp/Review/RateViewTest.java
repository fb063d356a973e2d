/*
 * Checks the in-app review flow through the messages RateView sends to native logging. The shadow
 * records each processNativeLog message in a static list that is cleared before every test, so the
 * assertions show the whole flow: init asks for review info, askForReview launches the dialog once
 * that info has arrived, and nativeLog passes text straight through.
 */
package org.norvanex.cpp.Review;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.norvanex.cpp.AppActivityTestCase;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = RateViewTest.ShadowRateView.class)
public class RateViewTest extends AppActivityTestCase {

    @Implements(RateView.class)
    public static class ShadowRateView {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void processNativeLog(String msg) {
            calls.add(msg);
        }
    }

    @Before
    public void clearCalls() {
        ShadowRateView.calls.clear();
    }

    @Test
    public void initThenAskForReviewLaunchesTheReviewFlow() {
        launch();

        RateView.init();
        // Idling here lets the review info arrive before the flow is launched.
        idle();
        RateView.askForReview();
        idle();
        RateView.nativeLog("from game");
        idle();

        assertEquals(List.of("Initialize In-App Review", "Received review info", "Launching review flow",
                "Review dialog was shown", "from game"), ShadowRateView.calls);
    }

    @Test
    public void askForReviewBeforeInitOnlyLogs() {
        launch();

        RateView.askForReview();
        idle();

        // Without init there is no review info, so this message is logged and nothing else
        // happens.
        assertEquals(List.of("Review info is not requested"), ShadowRateView.calls);
    }
}
