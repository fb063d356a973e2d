/*
 * Tests the consent bridge DidomiCmpApi. Its native onConsentResult is replaced by a shadow that
 * records each int result in a static list, which is emptied before every test. A test answers the
 * banner or the preferences through Didomi.getInstance().answerNotice and then reads Firebase
 * Analytics' consent map back. The expected results are 1 after accepting everything, 0 after
 * declining and 2 after a custom choice in the preferences.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;

import io.didomi.sdk.Didomi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = DidomiCmpApiTest.ShadowDidomiCmpApi.class)
public class DidomiCmpApiTest extends AppActivityTestCase {

    private static final Set<String> PURPOSES = Set.of("analytics", "advertising");
    /**
     * PURPOSES and VENDORS are the full sets handed to answerNotice, and a custom answer passes a
     * subset of each instead.
     */
    private static final Set<String> VENDORS = Set.of("c:googleana-4TXnJigR", "google");

    @Implements(DidomiCmpApi.class)
    public static class ShadowDidomiCmpApi {
        static final List<Integer> results = new ArrayList<>();

        @Implementation
        protected static void onConsentResult(int result) {
            results.add(result);
        }
    }

    @Before
    public void clearResults() {
        ShadowDidomiCmpApi.results.clear();
    }

    private Map<ConsentType, ConsentStatus> consent() {
        return FirebaseAnalytics.getInstance(activity).getConsent();
    }

    private void launchAndInitialize() {
        launch();
        DidomiCmpApi.initialize("user-1");
        idle();
    }

    @Test
    public void acceptingTheBannerReportsAllAcceptAndGrantsConsent() {
        launchAndInitialize();
        // initialize runs a second time once the SDK is ready. The test still expects consent to
        // be collected and exactly one result afterwards, so a repeated initialize must neither
        // answer nor report anything by itself.
        DidomiCmpApi.initialize("user-1");
        idle();
        assertTrue(DidomiCmpApi.consentShouldBeCollected());

        DidomiCmpApi.showConsentBanner();
        Didomi.getInstance().answerNotice(true, PURPOSES, VENDORS);
        idle();

        assertEquals(List.of(1), ShadowDidomiCmpApi.results);
        assertEquals(Map.of(ConsentType.ANALYTICS_STORAGE, ConsentStatus.GRANTED, ConsentType.AD_STORAGE, ConsentStatus.GRANTED,
                ConsentType.AD_USER_DATA, ConsentStatus.GRANTED, ConsentType.AD_PERSONALIZATION, ConsentStatus.GRANTED), consent());
        assertFalse(DidomiCmpApi.consentShouldBeCollected());
    }

    @Test
    public void decliningThenChoosingInPreferencesReportsDeclineThenCustom() {
        launchAndInitialize();
        DidomiCmpApi.showConsentBanner();
        Didomi.getInstance().answerNotice(false, PURPOSES, VENDORS);
        idle();
        assertEquals(List.of(0), ShadowDidomiCmpApi.results);
        assertEquals(Map.of(ConsentType.ANALYTICS_STORAGE, ConsentStatus.DENIED, ConsentType.AD_STORAGE, ConsentStatus.DENIED,
                ConsentType.AD_USER_DATA, ConsentStatus.DENIED, ConsentType.AD_PERSONALIZATION, ConsentStatus.DENIED), consent());

        DidomiCmpApi.showConsentPreferences();
        // Only the advertising purpose and the google vendor are accepted. The expected map grants
        // the three ad types and keeps analytics denied, and the results grow from [0] to [0, 2].
        Didomi.getInstance().answerNotice(true, Set.of("advertising"), Set.of("google"));
        idle();

        assertEquals(List.of(0, 2), ShadowDidomiCmpApi.results);
        assertEquals(Map.of(ConsentType.ANALYTICS_STORAGE, ConsentStatus.DENIED, ConsentType.AD_STORAGE, ConsentStatus.GRANTED,
                ConsentType.AD_USER_DATA, ConsentStatus.GRANTED, ConsentType.AD_PERSONALIZATION, ConsentStatus.GRANTED), consent());
    }

    @Test
    public void beforeTheSdkIsReadyNothingIsCollectedOrShown() {
        // initialize is called before the activity exists. The test then expects nothing to need
        // collecting and no notice to come up, so both show calls are expected to do nothing in
        // this state.
        DidomiCmpApi.initialize("user-1");
        launch();

        assertFalse(DidomiCmpApi.consentShouldBeCollected());
        DidomiCmpApi.showConsentBanner();
        DidomiCmpApi.showConsentPreferences();
        assertFalse(Didomi.getInstance().isNoticeUp());
    }
}
