/*
 * Sends gameplay and purchase analytics to Google Analytics and Firebase. start creates the single
 * instance once. Its tracker, built from the global_tracker config, collects the advertising id
 * and sends a "Game" screen view. Most methods send Firebase events through the activity's
 * FirebaseAnalytics and dereference mInstance without a check, so start must run first. setSuid,
 * setGuid and setConsent do nothing before start. onNotification sends to Google Analytics only
 * after start, but always sends to Firebase through the context it is given.
 */
package org.norvanex.cpp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.totalbattle.R;

import java.util.Map;

import org.norvanex.cpp.Notifications.NotificationsUtils;
import org.norvanex.cpp.Statistics.AFApi;

public class RubensAnalytics {

    static final String TAG = "GoogleAnalytics";

    /**
     * Source of the FirebaseAnalytics used by most log methods.
     */
    AppActivity mActivity;

    /**
     * Google Analytics tracker, set once in start; purchases, notifications and server logins are
     * sent through it.
     */
    private Tracker mTracker;

    private static RubensAnalytics mInstance = null;

    /**
     * Only the first call builds the tracker; later calls are ignored.
     */
    public static void start(AppActivity activity) {

        if (mInstance == null) {

            mInstance = new RubensAnalytics();
            mInstance.mActivity = activity;

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mInstance.mActivity);
            mInstance.mTracker = analytics.newTracker(R.xml.global_tracker);
            mInstance.mTracker.enableAdvertisingIdCollection(true);

            // The screen name stays on the tracker, so later hits carry it too.
            mInstance.mTracker.setScreenName("Game");
            mInstance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Only the first product is recorded: products [a, b] log a. The price and currency come from
     * the caller, and the package name is sent as the product name.
     */
    public static void onInnAppPurchase(Purchase purchase, double price, String currency) {

        // An empty product list sends nothing to either service.
        if (purchase.getProducts().isEmpty()) {
            Log.d(TAG,"onInnAppPurchase empty products");
            return;
        }


        String productId = purchase.getProducts().get(0);
        Log.d(TAG,"onInnAppPurchase " + productId);

        Product product = new Product()
                .setId(productId)
                .setName(purchase.getPackageName())
                .setPrice(price)
                .setPosition(1);

        // The purchase action, with the order id as transaction id, records the transaction and
        // its revenue.
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addImpression(product, "")
                .addProduct(product)
                .setProductAction(new ProductAction(ProductAction.ACTION_PURCHASE)
                        .setTransactionId(purchase.getOrderId())
                        .setTransactionRevenue(price));

        mInstance.mTracker.send(builder.build());

        // The extra Firebase event is sent only when AFApi.isGoogleAttributed() is true.
        if (AFApi.isGoogleAttributed())
        {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.AFFILIATION, "android");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, productId);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);
            mInstance.mActivity.getFirebaseAnalytics().logEvent("purchase_google_attributed", bundle);
        }
    }

    public static void onNotification(Context context, String label, NotificationsUtils.Action action) {

        // Any action other than SHOW, OPEN or DISMISS is sent as an empty string.
        String strAction = "";
        switch (action){
            case SHOW:
                strAction = "show";
                break;
            case OPEN:
                strAction = "open";
                break;
            case DISMISS:
                strAction = "dismiss";
                break;
        }

        Log.d(TAG, "onNotification");

        if (mInstance != null){
            if (mInstance.mTracker != null) {

                mInstance.mTracker.send(new HitBuilders.EventBuilder()
                        .setAction(strAction)
                        .setLabel(label)
                        .build());
            }
        }
        // Uses the context argument rather than mInstance, so the Firebase event is sent even
        // before start.
        Bundle params = new Bundle();
        params.putString("action", strAction);
        params.putString("type", label);

        FirebaseAnalytics.getInstance(context).logEvent("notification", params);
    }

    /**
     * Sends the same marketing event to both services; the Firebase name is ServerLogin.
     */
    public static void onServerLogin() {

        Log.d(TAG, "onServerLogin ");
        HitBuilders.EventBuilder eventBuilder;
        eventBuilder = (new HitBuilders.EventBuilder())
                .setCategory("marketingEvents")
                .setAction("serverLogin");

        mInstance.mTracker.send(eventBuilder.build());
        Bundle params = new Bundle();
        params.putString("Category", "marketingEvents");
        params.putString("Action", "serverLogin");
        mInstance.mActivity.getFirebaseAnalytics().logEvent("ServerLogin", params);
    }

    /**
     * The event name holds the state, and the bundle is empty.
     */
    public static void logChangeNotificationsState(boolean enabled) {
        String action;
        if (enabled) {
            action = "notifications_enabled";
        }
        else {
            action = "notifications_disabled";
        }
        Bundle params = new Bundle();
        mInstance.mActivity.getFirebaseAnalytics().logEvent(action, params);
    }

    public static void logCommodityExchangeEvent(String referer, String destination) {
        Bundle params = new Bundle();
        params.putString("referer", referer);
        params.putString("destination", destination);
        mInstance.mActivity.getFirebaseAnalytics().logEvent("commodity_exchange", params);
    }

    /**
     * logFortNewEvent and logFortOldEvent differ only in the event name passed to logFortEvent.
     */
    public static void logFortNewEvent(String referer, String state, String action_id, int index,
                         int result) {
        logFortEvent("fort_new", referer, state, action_id, index, result);
    }

    public static void logFortOldEvent(String referer, String state, String action_id, int index,
                         int result) {
        logFortEvent("fort_old", referer, state, action_id, index, result);
    }

    private static void logFortEvent(String event, String referer, String state, String action_id, int index,
                         int result) {
        Bundle params = new Bundle();
        params.putString("referer", referer);
        params.putString("state", state);
        params.putString("action_id", action_id);
        params.putInt("index", index);
        params.putInt("result", result);
        mInstance.mActivity.getFirebaseAnalytics().logEvent(event, params);
    }

    /**
     * suid, errorCode and responseCode are sent under the keys suid, sku and payloadLength in an
     * ecommerce_purchase event.
     */
    public static void logPayError(String suid, String errorCode, int responseCode) {
        Bundle params = new Bundle();
        params.putString("suid", suid);
        params.putString("sku", errorCode);
        params.putInt("payloadLength", responseCode);
        mInstance.mActivity.getFirebaseAnalytics().logEvent("ecommerce_purchase", params);
    }

    /**
     * errorType becomes the event name and errorId goes under errorCode.
     */
    public static void logError(String errorType, String errorId) {
        Bundle params = new Bundle();
        params.putString("errorCode", errorId);
        mInstance.mActivity.getFirebaseAnalytics().logEvent(errorType, params);
    }

    /**
     * The event carries only the device identifier from Application.getDeviceIdentifier().
     */
    public static void logCustom0(String event) {
        Bundle params = new Bundle();
        params.putString("cocos_device_id", Application.getDeviceIdentifier());
        mInstance.mActivity.getFirebaseAnalytics().logEvent(event, params);
    }

    /**
     * The custom pair is added after the device id, so a param named cocos_device_id replaces the
     * id.
     */
    public static void logCustomS(String event, String param, String value) {
        Bundle params = new Bundle();
        params.putString("cocos_device_id", Application.getDeviceIdentifier());
        params.putString(param, value);
        mInstance.mActivity.getFirebaseAnalytics().logEvent(event, params);
    }

    /**
     * The caller's bundle is sent unchanged.
     */
    public static void logCustomM(String event, Bundle params) {
        mInstance.mActivity.getFirebaseAnalytics().logEvent(event, params);
    }

    public static void logLogin(String method) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.METHOD, method);
        mInstance.mActivity.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.LOGIN, params);
    }

    public static void logSelectContent(String content_type, String item_id) {
        Bundle params = new Bundle();
        params.putString("content_type", content_type);
        params.putString("item_id", item_id);
        mInstance.mActivity.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    public static void logPresentOffer(String item_category, String item_id, String item_name) {
        Bundle params = new Bundle();
        params.putString("item_category", item_category);
        params.putString("item_id", item_id);
        params.putString("item_name", item_name);
        mInstance.mActivity.getFirebaseAnalytics().logEvent("present_offer", params);
    }

    public static void setUserId(String id) {
        mInstance.mActivity.getFirebaseAnalytics().setUserId(id);
    }

    /**
     * The activity is read when this is called, and the Firebase call runs on the UI thread, as
     * setCurrentScreen requires.
     */
    public static void setCurrentScreen(final String screen) {
        final AppActivity activity = mInstance.mActivity;
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        activity.getFirebaseAnalytics().setCurrentScreen(activity, screen, null);
                    }
                }
        );
    }

    public static void setSuid(String suid) {
        if (mInstance != null) {
            mInstance.mActivity.getFirebaseAnalytics().setUserProperty("suid", suid);
        }
    }

    public static void setGuid(String guid) {
        if (mInstance != null) {
            mInstance.mActivity.getFirebaseAnalytics().setUserProperty("guid", guid);
        }
    }

    /**
     * Before start the consent map is dropped without notice.
     */
    public static void setConsent(Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> param) {
        if (mInstance != null) {
            mInstance.mActivity.getFirebaseAnalytics().setConsent(param);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
