/*
 * Sends game analytics to two backends: a Google Analytics Tracker built once in start, and the
 * activity's FirebaseAnalytics instance reached through mActivity.mFirebaseAnalytics. start
 * creates a singleton held in mInstance, and the static log and set methods read it, so apart from
 * those guarded by a null check they require start to have run first. Purchases, notifications and
 * server login go to both backends, and the other events, the user id and the user properties go
 * only to Firebase. onNotification takes its Firebase instance from the given context, so its
 * Firebase half works even without start.
 */
package org.cocos2dx.cpp;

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

import java.util.EnumMap;
import java.util.Map;

import org.cocos2dx.cpp.Notifications.NotificationsUtils;

public class RubensAnalytics
{
    static final String TAG = "GoogleAnalytics";

    /**
     * Owning activity; its mFirebaseAnalytics field is the Firebase instance most methods log
     * through.
     */
    AppActivity mActivity;

    private Tracker mTracker;

    /**
     * Set once by the first start call and never replaced or cleared afterwards.
     */
    private static RubensAnalytics mInstance;

    /**
     * Runs only on the first call; later calls, even with another activity, keep the first
     * instance. It builds the tracker from the R.xml.global_tracker config, enables advertising id
     * collection and sends one screen view named Game.
     */
    public static void start(final AppActivity context)
    {
        if(mInstance == null)
        {
            mInstance = new RubensAnalytics();
            mInstance.mActivity = context;
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            mInstance.mTracker = analytics.newTracker(R.xml.global_tracker);
            mInstance.mTracker.enableAdvertisingIdCollection(true);
            mInstance.mTracker.setScreenName("Game");
            mInstance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mInstance == null) return;
    }


    public static void onInnAppPurchase(Purchase purchase, double price, String currency)
    {
        // Only the first sku is reported; a purchase with several skus is recorded under the first
        // one, and a purchase with none is logged and dropped before any hit is sent.
        if(purchase.getSkus().isEmpty())
        {
            Log.d(TAG, "onInnAppPurchase empty skus");
            return;
        }
        String skus = purchase.getSkus().get(0);
        Log.d(TAG, "onInnAppPurchase "+skus);
        // The product name is the purchase's package name, and the position is fixed at 1.
        Product product = new Product().setId(skus).setName(purchase.getPackageName()).setPrice(price).setPosition(1);
        // The purchase action, with the order id as transaction id, records the transaction and its revenue.
        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE).setTransactionId(purchase.getOrderId()).setTransactionRevenue(price);
        // A single screen-view hit carries the impression, the product and the purchase action
        // together.
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder().addImpression(product, "").addProduct(product).setProductAction(productAction);
        mInstance.mTracker.send(builder.build());

        // The same purchase is also logged as Firebase's standard purchase event, with the price
        // as the value in the given currency.
        Bundle param = new Bundle();
        param.putString(FirebaseAnalytics.Param.AFFILIATION, "android");
        param.putString(FirebaseAnalytics.Param.ITEM_ID, skus);
        param.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        param.putDouble(FirebaseAnalytics.Param.VALUE, price);
        mInstance.mActivity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, param);
    }

    public static void onNotification(Context context, String notificationID, NotificationsUtils.Action action)
    {
        String actionStr = "";
        // Maps the action to a label; any other enum value leaves it empty, and a null action
        // throws at the switch.
        switch (action)
        {
            case SHOW:
            {
                actionStr = "show";
                break;
            }
            case OPEN:
            {
                actionStr = "open";
                break;
            }
            case DISMISS:
            {
                actionStr = "dismiss";
                break;
            }
        }
        Log.d(TAG, "onNotification");
        // The tracker hit is skipped when start has not run, but the Firebase event below is still
        // logged through the given context.
        if (mInstance != null && mInstance.mTracker!= null)
        {
            mInstance.mTracker.send(new HitBuilders.EventBuilder().setAction(actionStr).setLabel(notificationID).build());
        }

        Bundle param = new Bundle();
        param.putString("action", actionStr);
        param.putString("type", notificationID);
        FirebaseAnalytics.getInstance(context).logEvent("notification", param);
    }



    public static void onServerLogin()
    {
        Log.d(TAG, "onServerLogin ");
        // Same marketing event on both backends; Firebase gets it as ServerLogin with Category and
        // Action parameters.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("marketingEvents").setAction("serverLogin");
        mInstance.mTracker.send(builder.build());

        Bundle param = new Bundle();
        param.putString("Category", "marketingEvents");
        param.putString("Action", "serverLogin");
        mInstance.mActivity.mFirebaseAnalytics.logEvent("ServerLogin", param);
    }

    public static void logChangeNotificationsState(boolean state)
    {
        // The event name itself carries the state, so the bundle stays empty.
        String event = state ? "notifications_enabled" : "notifications_disabled";
        Bundle param = new Bundle();
        mInstance.mActivity.mFirebaseAnalytics.logEvent(event, param);
    }

    public static void logCommodityExchangeEvent(String uid, String commodityId){
    }

    public static void logPayError(String serverData, String skuId, int direction){
        // Logged under the ecommerce_purchase event name with the server data and sku as string
        // parameters.
        Bundle param = new Bundle();
        param.putString("suid",serverData);
        param.putString("sku",skuId);
        param.putInt("payloadLength",direction);
        mInstance.mActivity.mFirebaseAnalytics.logEvent("ecommerce_purchase", param);
    }

    public static void logError(String tag, String errorCode)
    {
        // The caller's tag becomes the Firebase event name, with errorCode as its only parameter.
        Bundle param = new Bundle();
        param.putString("errorCode", errorCode);
        mInstance.mActivity.mFirebaseAnalytics.logEvent(tag, param);
    }

    public static void logCustom0(String tag)
    {
        Bundle param = new Bundle();
        // Tags the event with the device identifier from AppActivity; logCustomS adds one
        // caller-given key and value to the same kind of bundle.
        param.putString("cocos_device_id", AppActivity.getDeviceIdentifier());
        mInstance.mActivity.mFirebaseAnalytics.logEvent(tag, param);
    }

    public static void logCustomS(String tag, String key, String val)
    {
        Bundle param = new Bundle();
        param.putString("cocos_device_id", AppActivity.getDeviceIdentifier());
        param.putString(key, val);
        mInstance.mActivity.mFirebaseAnalytics.logEvent(tag, param);
    }

    public static void logCustomM(String tag, Bundle param)
    {
        // The caller's bundle is passed on unchanged, with no device id added.
        mInstance.mActivity.mFirebaseAnalytics.logEvent(tag, param);
    }

    public static void logFortNewEvent(String category, String action, String uid, int fortId, int fortType){
    }

    public static void logFortOldEvent(String category, String action, String uid, int fortId, int fortType){
    }

    // Custom events
    public static void logLogin(String method){
        // Built only from Firebase's predefined Param and Event constants, so it reports as the
        // standard login event.
        Bundle param = new Bundle();
        param.putString(FirebaseAnalytics.Param.METHOD, method);
        mInstance.mActivity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, param);
    }

    public static void logSelectContent(String type, String itemId){
        Bundle param = new Bundle();
        param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        param.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        mInstance.mActivity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, param);
    }

    public static void logPresentOffer(String category, String itemId, String itemName)
    {
        // present_offer is a custom event name, while its parameters use Firebase's standard item
        // keys.
        Bundle param = new Bundle();
        param.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        param.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        param.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        mInstance.mActivity.mFirebaseAnalytics.logEvent("present_offer", param);
    }

    public static void setUserId(String userId){
        mInstance.mActivity.mFirebaseAnalytics.setUserId(userId);
    }

    // Game sessions
    public static void setCurrentScreen(final String screenName)
    {
        // The activity is read on the calling thread, and the Firebase call is posted to the UI
        // thread with a null screen class.
        final AppActivity activity = mInstance.mActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.mFirebaseAnalytics.setCurrentScreen(activity, screenName, null);
            }
        });
    }

    public static void setSuid(String suid)
    {
        // User properties are set only after start; before that the call is silently ignored.
        if(mInstance != null)
        {
            mInstance.mActivity.mFirebaseAnalytics.setUserProperty("suid", suid);
        }
    }

    public static void setGuid(String guid)
    {
        if(mInstance != null)
        {
            mInstance.mActivity.mFirebaseAnalytics.setUserProperty("guid", guid);
        }
    }

    public static void setConsent(boolean allAgree)
    {
        if(mInstance != null)
        {
            // One status, granted or denied, is applied to all four consent types, so analytics
            // and ad consent cannot be set separately here.
            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consents =new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            FirebaseAnalytics.ConsentStatus status;
            if(allAgree == true)
            {
                status = FirebaseAnalytics.ConsentStatus.GRANTED;
            }
            else
            {
                status = FirebaseAnalytics.ConsentStatus.DENIED;
            }
            consents.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, status);
            consents.put(FirebaseAnalytics.ConsentType.AD_STORAGE, status);
            consents.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, status);
            consents.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, status);

            mInstance.mActivity.mFirebaseAnalytics.setConsent(consents);
        }
    }
}
