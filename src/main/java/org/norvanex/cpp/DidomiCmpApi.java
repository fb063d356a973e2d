/*
 * Connects the Didomi consent SDK to the native game code and to Firebase consent settings. start
 * must run first, because it creates the single instance and binds the activity; initialize
 * follows and sets up the SDK for a user. Once the SDK is ready, initialize attaches one event
 * listener. When the notice is hidden, the listener sorts the purpose consents into a state and
 * posts its int to native onConsentResult on the GL thread. When consent changes, it maps the
 * enabled vendors to Firebase consent types for RubensAnalytics.setConsent.
 */
package org.norvanex.cpp;

import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.DidomiInitializeParameters;
import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.models.CurrentUserStatus;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;

public class DidomiCmpApi {
    static final String TAG = "DidomiCmpApi";
    private static DidomiCmpApi mInstance = null;

    private EventListener currentEventListener;
    private AppActivity mActivity;
    private Didomi didomiInstance;

    private static final boolean DISABLE_REMOTE_CONFIG = false;
    private static final String API_KEY = "YOUR_DIDOMI_API_KEY";
    private static final String GOOGLE_AN_VENDOR_ID = "c:googleana-4TXnJigR";
    private static final String GOOGLE_VENDOR_ID = "google";

    /**
     * The int values are what native onConsentResult receives: 0 all declined, 1 all accepted, 2
     * mixed, 3 the SDK was not ready.
     */
    private enum UserConsentStatusState {
        ALL_DECLINE(0),
        ALL_ACCEPT(1),
        CUSTOM(2),
        UNDEFINED(3);

        private final int value;

        UserConsentStatusState(int value) {
            this.value = value;
        }
        public int getValue(){
            return value;
        }
    }

    public DidomiCmpApi(){}
    //Make sure it be called before using any plugin features
    public static void start(AppActivity activity) {
        Log.d(TAG, "start");
        // A second start keeps the existing instance and SDK handle, but still rebinds the
        // activity below.
        if(mInstance == null) {
            mInstance = new DidomiCmpApi();
            mInstance.didomiInstance = Didomi.getInstance();
        }
        else {
            Log.e(TAG, "Singlethon error");
        }

        // Every later call reads mActivity and didomiInstance through mInstance, so calling any
        // other method before start dereferences null.
        mInstance.mActivity = activity;
    }

    public static void initialize(final String userId) {
        try {
            // Removes the previous listener so that calling initialize again does not leave two
            // listeners, which would fire every callback twice.
            if (mInstance.currentEventListener != null) {
                mInstance.didomiInstance.removeEventListener(mInstance.currentEventListener);
                mInstance.currentEventListener = null;
            }
            // Passes userId to the SDK, with remote config enabled since DISABLE_REMOTE_CONFIG is
            // false.
            DidomiInitializeParameters parameters = new DidomiInitializeParameters(API_KEY, null, null, null, DISABLE_REMOTE_CONFIG, null, userId);
            mInstance.didomiInstance.initialize(mInstance.mActivity.getApplication(), parameters);

            // The listener is added only inside onReady, so no hide or consent events are handled
            // before the SDK is ready.
            mInstance.didomiInstance.onReady(() -> {
                subscribeToEvents();
                Log.d(TAG, "Didomi SDK initialized and ready");
            });
        } catch (Exception e) {
            Log.e(TAG, "Error while initializing the Didomi SDK.", e);
        }
    }

    private static void subscribeToEvents() {
        mInstance.currentEventListener = new EventListener() {
            @Override
            public void hideNotice(HideNoticeEvent hideNoticeEvent) {
                // Works out the state at the moment the notice closes. If the SDK is not ready,
                // this still sends 3 (UNDEFINED).
                callConsentResultCallback(getUserConsentStatus().getValue());
            }

            @Override
            public void consentChanged(ConsentChangedEvent event) {
                sendConsentToFirebase();
            }


        };
        mInstance.didomiInstance.addEventListener(mInstance.currentEventListener);
    }

    /**
     * Returns false when the SDK is not ready, so a caller skips the banner instead of getting an
     * exception.
     */
    public static boolean consentShouldBeCollected(){
        try {
            return mInstance.didomiInstance.shouldUserStatusBeCollected();
        }
        catch (DidomiNotReadyException e) {
            Log.e(TAG, "Didomi SDK not ready!", e);
            return false;
        }
    }

    public static void showConsentBanner(){
        try {
            mInstance.didomiInstance.showNotice(mInstance.mActivity);
        }
        catch (DidomiNotReadyException e) {
            Log.e(TAG, "Didomi SDK not ready!", e);
            return;
        }
    }

    private static void callConsentResultCallback(int consentStatus){
        // Hands the native callback to the Cocos2d-x GL thread rather than running it on the
        // thread that delivered the event.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onConsentResult(consentStatus);
            }
        });
    }


    private static void sendConsentToFirebase() {
        try {
            // Consent is judged on the global set of enabled vendors, not on the purposes used by
            // getUserConsentStatus.
            Set<String> enabledVendors = mInstance.didomiInstance.getUserStatus().getVendors().getGlobal().getEnabled();
            FirebaseAnalytics.ConsentStatus analyticsStorage = enabledVendors.contains(GOOGLE_AN_VENDOR_ID) ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED;
            // For example, if the enabled vendors are {google}, analytics storage is DENIED and
            // all three ad types are GRANTED.
            FirebaseAnalytics.ConsentStatus adsStorage = enabledVendors.contains(GOOGLE_VENDOR_ID) ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED;

            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent = new EnumMap<>(FirebaseAnalytics.ConsentType.class);

            consent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, analyticsStorage);
            consent.put(FirebaseAnalytics.ConsentType.AD_STORAGE, adsStorage);
            // Ad user data and ad personalization always follow the ad storage choice.
            consent.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, adsStorage);
            consent.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, adsStorage);

            RubensAnalytics.setConsent(consent);
        }
        catch (DidomiNotReadyException e) {
            Log.e(TAG, "Didomi SDK not ready!", e);
            return;
        }
    }

    private static UserConsentStatusState getUserConsentStatus(){
        try {
            CurrentUserStatus userStatus = mInstance.didomiInstance.getCurrentUserStatus();
            Boolean hasStatusAccept = false;
            Boolean hasStatusDecline = false;
            // Stops at the first mix, so enabled then disabled returns CUSTOM on the second
            // purpose. If every purpose is enabled, the result is ALL_ACCEPT. If there are no
            // purposes, both flags stay false and the result falls through to ALL_DECLINE.
            for (CurrentUserStatus.PurposeStatus purpose : userStatus.getPurposes().values()) {
                if(purpose.getEnabled()) {
                    hasStatusAccept = true;
                } else {
                    hasStatusDecline = true;
                }
                if (hasStatusAccept && hasStatusDecline) {
                    return UserConsentStatusState.CUSTOM;
                }
            }
            if (hasStatusAccept) return UserConsentStatusState.ALL_ACCEPT;

            return UserConsentStatusState.ALL_DECLINE;
        }
        catch (DidomiNotReadyException e) {
            Log.e(TAG, "Didomi SDK not ready!", e);
            return UserConsentStatusState.UNDEFINED;
        }
    }

    public static void showConsentPreferences(){
        try {
            mInstance.didomiInstance.showPreferences(mInstance.mActivity);
        }
        catch (DidomiNotReadyException e) {
            Log.e(TAG, "Didomi SDK not ready!", e);
            return;
        }
    }

    public static DidomiCmpApi getInstance() {
        return mInstance;
    }
    private static native void onConsentResult(int result);
}
