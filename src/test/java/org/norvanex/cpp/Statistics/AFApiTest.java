/*
 * Tests AFApi against Robolectric, with AppsFlyerLib, AdvertisingIdClient and
 * GoogleApiAvailability driven through their test hooks. The shadow replaces AFApi's onConversion,
 * onAttribution and processNativeLogError, and records each call in a static list. launch() must
 * come first: before it, getAppsFlyerUID is empty and trackEvent reaches nothing. After launch,
 * awaitAdvertisingId polls AFApi's private fetchedAdvertisingInfo flag until the background
 * advertising id lookup ends. AppsFlyer callbacks are fired by hand through the listener read out
 * of AppsFlyerLib, and idle() then runs whatever they posted.
 */
package org.norvanex.cpp.Statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.norvanex.cpp.AppActivityTestCase;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/**
 * Registering the shadow makes every call to those three AFApi static methods run the recording
 * bodies below instead of the class's own.
 */
@Config(shadows = AFApiTest.ShadowAFApi.class)
public class AFApiTest extends AppActivityTestCase {

    /**
     * initialize must get exactly this key; another non-empty key is refused with "appIds not
     * equals", as the test near the end shows.
     */
    private static final String DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    @Implements(AFApi.class)
    public static class ShadowAFApi {
        /**
         * Each entry is data, advertising id and limit-ad-tracking flag joined by single spaces,
         * and the tests split on " ". An empty id therefore leaves two spaces, as in "{...}
         * false".
         */
        static final List<String> conversions = new ArrayList<>();
        static final List<String> attributions = new ArrayList<>();
        static final List<String> errors = new ArrayList<>();

        @Implementation
        protected static void onConversion(String data, String advertisingId, boolean isLimitAdTrackingEnabled) {
            conversions.add(data + " " + advertisingId + " " + isLimitAdTrackingEnabled);
        }

        @Implementation
        protected static void onAttribution(String data, String advertisingId, boolean isLimitAdTrackingEnabled) {
            attributions.add(data + " " + advertisingId + " " + isLimitAdTrackingEnabled);
        }

        @Implementation
        protected static void processNativeLogError(String message) {
            errors.add(message);
        }
    }

    @Before
    public void clearCalls() {
        // The lists are static and outlive a test, so without this one test's calls would show up
        // in the next one's assertions.
        ShadowAFApi.conversions.clear();
        ShadowAFApi.attributions.clear();
        ShadowAFApi.errors.clear();
    }

    /** Launches and waits for the advertising id lookup. */
    private String launchWithAdvertisingId() throws Exception {
        launch();
        return awaitAdvertisingId();
    }

    /** Waits (at most 5 s) until the advertising id lookup that start runs on its own thread is over. */
    private String awaitAdvertisingId() throws Exception {
        // The flag is private, so it is read by reflection; renaming the field in AFApi breaks
        // every test that waits through here.
        Field field = AFApi.class.getDeclaredField("fetchedAdvertisingInfo");
        field.setAccessible(true);
        // Up to 500 rounds of 10 ms gives the 5 s limit. idle() runs inside the loop so
        // main-looper work the lookup posts can run, and the loop ends silently if the flag never
        // turns true.
        for (int i = 0; i < 500 && !(boolean) field.get(AFApi.getInstance()); i++) {
            Thread.sleep(10);
            idle();
        }
        // Runs anything posted in the same turn that set the flag, such as a conversion that was
        // held back for the id.
        idle();
        // Gives null when nothing was stored under "id" in that preferences file, for instance
        // when Play Services is reported missing.
        return activity.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE).getString("id", null);
    }

    private static AppsFlyerConversionListener conversionListener() throws Exception {
        // The listener AFApi registered with AppsFlyer; calling it plays the SDK's part without a
        // network.
        Field field = AppsFlyerLib.class.getDeclaredField("conversionListener");
        field.setAccessible(true);
        return (AppsFlyerConversionListener) field.get(AppsFlyerLib.getInstance());
    }

    @Test
    public void initializeSendsTheCachedOrganicConversionAndAppOpenAttribution() throws Exception {
        String advertisingId = launchWithAdvertisingId();
        // Fired before initialize, so the attribution has to be held back.
        conversionListener().onAppOpenAttribution(new HashMap<>(Map.of("link", "https://game.test/open")));
        idle();
        // Nothing reaches native before initialize, even though the first-launch conversion and
        // the attribution already arrived.
        assertTrue(ShadowAFApi.conversions.isEmpty());
        assertTrue(ShadowAFApi.attributions.isEmpty());

        // Sets the customer user id and releases both held payloads, each with appsflyer_uid
        // added.
        AFApi.initialize(DEV_KEY, "user-1");
        idle();

        assertEquals("user-1", AppsFlyerLib.getInstance().getCustomerUserId());
        assertEquals(1, ShadowAFApi.conversions.size());
        String[] call = ShadowAFApi.conversions.get(0).split(" ");
        JSONObject conversion = new JSONObject(call[0]);
        assertEquals("Organic", conversion.getString("af_status"));
        assertEquals("true", conversion.getString("is_first_launch"));
        assertEquals(AFApi.getAppsFlyerUID(), conversion.getString("appsflyer_uid"));
        assertFalse(AFApi.getAppsFlyerUID().isEmpty());
        assertEquals(advertisingId, call[1]);
        // The third field is the limit-ad-tracking flag, which the lookup reports as false here.
        assertEquals("false", call[2]);
        assertFalse(AFApi.isGoogleAttributed());
        JSONObject attribution = new JSONObject(ShadowAFApi.attributions.get(0).split(" ")[0]);
        assertEquals("https://game.test/open", attribution.getString("link"));
        assertEquals(AFApi.getAppsFlyerUID(), attribution.getString("appsflyer_uid"));
        assertEquals(1, ShadowAFApi.attributions.size());
        // An open attribution without a deep link still logs this line under the AFApi tag.
        assertTrue(ShadowLog.getLogsForTag("AFApi").stream().anyMatch(item -> item.msg.equals("Deep link not found")));
    }

    @Test
    public void initializeDuringTheAdvertisingIdLookupSendsTheConversionWithTheIdOnceItIsOver() throws Exception {
        // Holds the advertising id lookup open until countDown, so that initialize falls inside
        // the lookup.
        AdvertisingIdClient.lookupAnswered = new CountDownLatch(1);
        launch();
        AFApi.initialize(DEV_KEY, "user-1");
        idle();
        // The conversion waits for the id instead of going out without one.
        assertTrue(ShadowAFApi.conversions.isEmpty());

        AdvertisingIdClient.lookupAnswered.countDown();
        String advertisingId = awaitAdvertisingId();

        assertEquals(1, ShadowAFApi.conversions.size());
        // It is sent exactly once, now carrying the id.
        assertTrue(ShadowAFApi.conversions.get(0).endsWith(" " + advertisingId + " false"));
    }

    @Test
    public void withoutPlayServicesTheConversionReachesNativeWithoutAdvertisingId() {
        // With Play Services missing, no id is fetched and the conversion goes out with an empty
        // id field.
        GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        launch();
        AFApi.initialize(DEV_KEY, "user-1");
        idle();

        assertEquals(1, ShadowAFApi.conversions.size());
        assertTrue(ShadowAFApi.conversions.get(0).endsWith("  false"));
    }

    @Test
    public void googleAdsInstallReachesNativeUntilClear() throws Exception {
        launchWithAdvertisingId();
        AFApi.initialize(DEV_KEY, "user-1");
        idle();
        // Drops the organic first-launch conversion, so get(0) below is the Google one.
        ShadowAFApi.conversions.clear();

        // A media_source of googleadwords_int is what turns isGoogleAttributed on.
        conversionListener().onConversionDataSuccess(new HashMap<>(Map.of("af_status", "Non-organic",
                "media_source", "googleadwords_int", "campaign", "spring")));
        idle();

        assertTrue(AFApi.isGoogleAttributed());
        JSONObject conversion = new JSONObject(ShadowAFApi.conversions.get(0).split(" ")[0]);
        assertEquals("googleadwords_int", conversion.getString("media_source"));
        assertEquals("spring", conversion.getString("campaign"));

        // clear resets the flag and empties the customer user id. Later conversions stay silent
        // until initialize is called again.
        AFApi.clear();
        assertFalse(AFApi.isGoogleAttributed());
        assertEquals("", AppsFlyerLib.getInstance().getCustomerUserId());
        ShadowAFApi.conversions.clear();
        conversionListener().onConversionDataSuccess(new HashMap<>(Map.of("af_status", "Organic")));
        idle();
        assertTrue(ShadowAFApi.conversions.isEmpty());
    }

    @Test
    public void initializeWithAnEmptyOrOtherAppIdReportsErrorAndHoldsDataBack() throws Exception {
        launchWithAdvertisingId();
        // The empty key is rejected first and the other key second; the errors list keeps that
        // order.
        AFApi.initialize("", "user-1");
        AFApi.initialize("other-key", "user-1");
        idle();

        assertEquals(List.of("error: invalid appId", "error: appIds not equals"), ShadowAFApi.errors);
        assertTrue(ShadowAFApi.conversions.isEmpty());
        // Null rather than "": neither rejected call ever set a customer user id.
        assertNull(AppsFlyerLib.getInstance().getCustomerUserId());
    }

    @Test
    public void attributionFailuresReachNativeLog() throws Exception {
        launch();
        conversionListener().onConversionDataFail("timeout");
        conversionListener().onAttributionFailure("no link");
        idle();

        // The messages are compared character for character, so any change to their wording in
        // AFApi has to be made here too.
        assertEquals(List.of("error. onInstallConversionFailure data: timeout", "error onAttributionFailure data: no link"),
                ShadowAFApi.errors);
    }

    @Test
    public void trackEventLogsJsonValuesToAppsFlyer() {
        launch();
        // Numbers, arrays and nested objects in the JSON become Java values before they reach
        // AppsFlyer.
        AFApi.trackEvent("purchase", "{\"revenue\":9.99,\"items\":[\"a\",\"b\"],\"meta\":{\"level\":3}}");

        Pair<String, Map<String, Object>> event = AppsFlyerLib.getInstance().getLoggedEvents().get(0);
        assertEquals("purchase", event.first);
        // Map.equals compares values with equals, so 9.99 must come back as a Double, 3 as an
        // Integer, and the array as a List.
        assertEquals(Map.of("revenue", 9.99, "items", List.of("a", "b"), "meta", Map.of("level", 3)), event.second);
    }

    @Test
    public void trackEventWithBadJsonReportsErrorAndLogsNothing() {
        launch();
        // The parse failure goes to processNativeLogError, prefixed "trackEvent: JSON error = ",
        // and no event is logged.
        AFApi.trackEvent("purchase", "not json");
        idle();

        assertTrue(AppsFlyerLib.getInstance().getLoggedEvents().isEmpty());
        assertEquals(1, ShadowAFApi.errors.size());
        assertTrue(ShadowAFApi.errors.get(0).startsWith("trackEvent: JSON error = "));
    }

    @Test
    public void beforeStartTheUidIsEmptyAndTrackEventOnlyLogs() {
        assertEquals("", AFApi.getAppsFlyerUID());
        AFApi.trackEvent("purchase", "{}");
        assertTrue(AppsFlyerLib.getInstance().getLoggedEvents().isEmpty());
    }

    @Test
    public void uninstallTokenReachesAppsFlyerOnlyWithAContext() {
        launch();
        // With a null context the token never reaches AppsFlyer.
        AFApi.updateServerUninstallToken(null, "token-0");
        assertNull(AppsFlyerLib.getInstance().getUninstallToken());

        AFApi.updateServerUninstallToken(activity, "token-1");
        assertEquals("token-1", AppsFlyerLib.getInstance().getUninstallToken());
    }

    @Test
    public void grantedPhoneStatePermissionLetsAppsFlyerCollectTheImei() {
        launch();
        // Robolectric's telephony shadow answers this device id once the permission is granted.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};

        // 999 stands for any request code. A denial leaves AppsFlyer without an IMEI.
        activity.onRequestPermissionsResult(999, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(AppsFlyerLib.getInstance().getImeiData());

        // Both the app-level grant and the GRANTED result are given, so the check passes whichever
        // one AppActivity consults.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(999, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("356938035643809", AppsFlyerLib.getInstance().getImeiData());
    }
}
