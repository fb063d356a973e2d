/*
 * Checks that GrowthBookAPI fetches feature definitions from a local MockWebServer and answers
 * flag and value queries from them. It also checks that attributes apply rules and experiments,
 * and that every evaluation is reported back through callbacks. A Robolectric shadow replaces the
 * three callbacks with recorders that write into one static list. Each test clears that list first
 * and then compares it with an exact expected sequence, so both content and order are checked. The
 * dispatcher answers only the features path, with a status a test may change before initializing,
 * and the activity must be launched before initialize sends anything.
 */
package org.norvanex.cpp.FeatureFlags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.norvanex.cpp.AppActivityTestCase;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = GrowthBookAPITest.ShadowGrowthBookAPI.class)
public class GrowthBookAPITest extends AppActivityTestCase {

    /**
     * Three features cover the cases: dark_mode has a plain true default, shop_layout forces
     * columns 4 when country is DE, and button_color runs the button-test experiment over two
     * variations, so its value can be either one.
     */
    private static final String FEATURES = "{\"features\":{"
            + "\"dark_mode\":{\"defaultValue\":true},"
            + "\"shop_layout\":{\"defaultValue\":{\"columns\":3},\"rules\":[{\"condition\":{\"country\":\"DE\"},\"force\":{\"columns\":4}}]},"
            + "\"button_color\":{\"defaultValue\":\"red\",\"rules\":[{\"key\":\"button-test\",\"variations\":[\"red\",\"blue\"]}]}}}";

    @Implements(GrowthBookAPI.class)
    public static class ShadowGrowthBookAPI {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void onFeaturesRefreshed() {
            calls.add("refreshed");
        }

        @Implementation
        protected static void onFeatureUsed(String experimentKey, int variationId, String rawValue, String source) {
            // All four arguments go into the record, so assertions also pin the null key and -1
            // variation of evaluations that are not experiments.
            calls.add("used " + experimentKey + " " + variationId + " " + rawValue + " " + source);
        }

        @Implementation
        protected static void onExperimentViewed(String experimentKey, int variationId) {
            calls.add("viewed " + experimentKey + " " + variationId);
        }
    }

    private final MockWebServer server = new MockWebServer();
    /**
     * Status the dispatcher returns for the features path; the failure test sets it to 500 before
     * initialize.
     */
    private int featuresStatus = 200;

    @Before
    public void startServer() throws Exception {
        ShadowGrowthBookAPI.calls.clear();
        // Every other path gets 404, so definitions can only come from /api/features/sdk-key,
        // whose last segment is the key passed to initialize.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/api/features/sdk-key")) {
                    return new MockResponse().setResponseCode(featuresStatus).setBody(FEATURES);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private String host() {
        // Base URL of the running server, passed to initialize so requests land on the dispatcher
        // above.
        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    /** Launches, initializes against the local server and waits (at most 5 s) for the refresh. */
    private void launchAndInitialize() throws Exception {
        launch();
        GrowthBookAPI.initialize(host(), "sdk-key");
        // Polls at most 500 times at 10 ms, 5 s in all, running idle() each pass so posted work
        // can run; it does not fail on timeout, so a slow fetch shows up as failed flag
        // assertions.
        for (int i = 0; i < 500 && !ShadowGrowthBookAPI.calls.contains("refreshed"); i++) {
            Thread.sleep(10);
            idle();
        }
        // Drops the refreshed entry so each test compares only the calls its own evaluations make.
        ShadowGrowthBookAPI.calls.clear();
    }

    @Test
    public void initializeFetchesFeaturesThatFlagsAndValuesAnswer() throws Exception {
        launchAndInitialize();
        assertTrue(GrowthBookAPI.isFeatureOn("dark_mode"));
        assertFalse(GrowthBookAPI.isFeatureOn("missing"));
        // Object values come back as JSON text, and a missing key as the string null, not a Java
        // null.
        assertEquals("{\"columns\":3}", GrowthBookAPI.getFeatureValue("shop_layout"));
        assertEquals("null", GrowthBookAPI.getFeatureValue("missing"));
        // Runs pending work so all four usage reports are in the list before it is compared.
        idle();

        // One used entry per query, in query order: defaults report source defaultValue with key
        // null and variation -1, a missing feature reports value null and source unknownFeature.
        assertEquals(List.of("used null -1 true defaultValue", "used null -1 null unknownFeature",
                "used null -1 {\"columns\":3} defaultValue", "used null -1 null unknownFeature"), ShadowGrowthBookAPI.calls);
    }

    @Test
    public void setAttributionAppliesRulesAndExperimentsAndIgnoresAnArray() throws Exception {
        launchAndInitialize();
        // country DE matches the shop_layout condition, so its forced value replaces the default.
        GrowthBookAPI.setAttribution("{\"id\":\"user-1\",\"country\":\"DE\"}");

        assertEquals("{\"columns\":4}", GrowthBookAPI.getFeatureValue("shop_layout"));
        String color = GrowthBookAPI.getFeatureValue("button_color");
        idle();
        // The assigned variation is not fixed by the test, so it is read back from the value:
        // "red" sits at index 0 of the variations, "blue" at index 1.
        int variation = color.equals("\"red\"") ? 0 : 1;
        // A forced rule reports source force, while an experiment reports viewed first and then
        // used with the experiment key, variation and source experiment.
        assertEquals(List.of("used null -1 {\"columns\":4} force", "viewed button-test " + variation,
                "used button-test " + variation + " " + color + " experiment"), ShadowGrowthBookAPI.calls);

        // A JSON array is not taken as attributes, so the earlier DE attributes stay and
        // shop_layout still resolves to columns 4.
        GrowthBookAPI.setAttribution("[{\"country\":\"FR\"}]");
        assertEquals("{\"columns\":4}", GrowthBookAPI.getFeatureValue("shop_layout"));
    }

    @Test
    public void failedRefreshReachesNoNativeAndFlagsStayOff() throws Exception {
        // Set before initialize so the features request is answered with 500.
        featuresStatus = 500;
        launch();
        GrowthBookAPI.initialize(host(), "sdk-key");
        RecordedRequest request;
        // Waits up to 5 s per request and skips other paths; a timeout gives null, ends the loop
        // and fails assertNotNull.
        do {
            request = server.takeRequest(5, TimeUnit.SECONDS);
        } while (request != null && !request.getPath().equals("/api/features/sdk-key"));
        assertNotNull(request);
        // Gives the failed response time to be handled before checking that no refresh was
        // reported and flags stay off.
        Thread.sleep(200);
        idle();

        assertFalse(ShadowGrowthBookAPI.calls.contains("refreshed"));
        assertFalse(GrowthBookAPI.isFeatureOn("dark_mode"));
    }

    @Test
    public void beforeStartInitializeDoesNothingAndFlagsAreOff() {
        // No launch() here, so initialize and setAttribution do nothing: the server sees no
        // request and queries fall back to off and the string null.
        GrowthBookAPI.initialize(host(), "sdk-key");
        GrowthBookAPI.setAttribution("{\"id\":\"user-1\"}");

        assertEquals(0, server.getRequestCount());
        assertFalse(GrowthBookAPI.isFeatureOn("dark_mode"));
        assertEquals("null", GrowthBookAPI.getFeatureValue("dark_mode"));
    }
}
