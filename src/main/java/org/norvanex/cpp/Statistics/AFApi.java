/*
 * Bridges AppsFlyer attribution and the advertising id to native code, and forwards native events
 * and user ids to AppsFlyer. start creates the single instance, begins the advertising-id lookup,
 * and configures and starts the SDK. The SDK listeners then store install and app-open data in
 * installCache and attributionCache. initialize, called from native, sets the static flag that,
 * together with fetchedAdvertisingInfo, lets tryCallNativeCachedData post the cached JSON to
 * native on the GL thread. clear resets that flag, so a later initialize delivers the caches
 * again.
 */
package org.norvanex.cpp.Statistics;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.norvanex.cpp.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that links AppsFlyer to the native side. Install conversion and app-open attribution
 * are cached, then passed on only once native has called initialize and the advertising-id lookup
 * is over (at once when Play Services are missing).
 */
public class AFApi {
    static final String LOG_TAG = "AFApi";
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    private static final String APPSFLYER_UID_KEY = "appsflyer_uid";

    private static AFApi mInstance = null;
    private AppActivity mActivity = null;

    /**
     * Holds the latest install conversion. Each success callback replaces it and nothing clears
     * it, so clear followed by initialize resends it.
     */
    public ConversionData installCache = null;
    /**
     * Holds the latest app-open attribution, replaced by each onAppOpenAttribution call.
     */
    public ConversionData attributionCache = null;

    private volatile boolean fetchedAdvertisingInfo = false;
    /**
     * Written on the lookup thread and read inside lambdas that run on the GL thread; volatile
     * makes the written value visible there. It stays empty when the lookup fails or Play Services
     * are missing.
     */
    private volatile String advertisingId = "";
    private volatile boolean isLimitAdTrackingEnabled = false;

    /**
     * Static, set only when native calls initialize with the matching key, and reset by clear.
     */
    private static volatile boolean isNativeInitialized = false;
    /**
     * Set only by the install listener and read through isGoogleAttributed.
     */
    private static boolean _isGoogleAttributed = false;

    public static  AFApi getInstance()
    {
        return  mInstance;
    }

    /**
     * mActivity must be set before fetchAdvertisingID and setup, because both read it through
     * mInstance. A second call keeps the first instance and only logs an error.
     */
    public static void start(final AppActivity activityRef)
    {
        Log.d(LOG_TAG, "pre initialize");
        if (mInstance == null)
        {
            mInstance = new AFApi();
            mInstance.mActivity = activityRef;

            mInstance.fetchAdvertisingID();
            mInstance.setup();

            Log.d(LOG_TAG, "Appsflyer version: " + AppsFlyerLib.getInstance().getSdkVersion());
        }
        else
        {
            logError("Singlethon error");
        }
    }

    /**
     * Uses the SDK directly, not the singleton, so it works before start; a null context makes it
     * do nothing.
     */
    public static void updateServerUninstallToken(final Context context, final String refreshedToken) {
        if (context != null) {
            AppsFlyerLib.getInstance().updateServerUninstallToken(context, refreshedToken);
        }
    }

    private void fetchAdvertisingID()
    {
        Log.v(LOG_TAG, "Trying to fetch GAID\\ADID from Google Play Services");

        final AppActivity activity = mInstance.mActivity;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);

        // Without Play Services there is no advertising id, so cached conversion data is passed to
        // native with an empty id and false.
        if (result == com.google.android.gms.common.ConnectionResult.SUCCESS)
        {
            // getAdvertisingIdInfo blocks, so it runs off the calling thread. The flag is set once
            // the lookup is over, on the UI thread where the listeners run, and the cached data then
            // goes to native if it has initialized. A failed lookup leaves an empty id and false.
            Thread thread = new Thread(() -> {
                advertisingId = "";
                isLimitAdTrackingEnabled = false;

                try
                {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);

                    advertisingId = adInfo.getId();
                    isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();

                    Log.v(LOG_TAG, "fetchAdvertisingID = {advertisingId:" + advertisingId + ", isLimitAdTrackingEnabled:" + isLimitAdTrackingEnabled + "}");
                }
                catch (Exception e)
                {
                    AFApi.logError(e.getMessage());
                }

                activity.runOnUiThread(() -> {
                    fetchedAdvertisingInfo = true;
                    tryCallNativeCachedData();
                });
            });

            thread.start();
        }
        else
        {
            // Set on the calling thread without attempting delivery, so a later initialize can
            // deliver the caches straight away.
            fetchedAdvertisingInfo = true;
            logError("Error: Google Play Services are not available, error: " + GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity));
        }
    }

    /**
     * Only a granted READ_PHONE_STATE has an effect; other permissions and denials are ignored. A
     * null isGranted throws when it is unboxed.
     */
    public void changedAccessPermission(String permission, Boolean isGranted)
    {
        if (permission.equals(Manifest.permission.READ_PHONE_STATE) && isGranted)
        {
            setEMEI();
        }
    }

    /**
     * Native entry point, which requires start first. appId must equal AF_DEV_KEY, the key setup
     * gave the SDK. An empty or different appId logs an error and leaves the native flag
     * unchanged, so nothing is delivered. On a match, the customer user id is set and the cached
     * data goes out if the advertising-id lookup is over.
     */
    public static void initialize(final String appId, final String userId)
    {
        // A null activity is only logged, and the call continues.
        if (mInstance.mActivity == null)
        {
            Log.d(LOG_TAG, "mActivity is null");
        }

        Log.d(LOG_TAG, "initialize");
        if(appId.equals(""))
        {
            AFApi.logError("error: invalid appId");
            return;
        }

        if (appId.equals(AF_DEV_KEY))
        {
            isNativeInitialized = true;
        }
        else
        {
            AFApi.logError("error: appIds not equals");
            return;
        }

        Log.d(LOG_TAG, "initialize: setCustomerUserId userId = " + userId);
        AppsFlyerLib.getInstance().setCustomerUserId(userId);

        mInstance.tryCallNativeCachedData();
    }


    /**
     * Leaves both caches and the advertising id in place, so the next successful initialize
     * delivers them again. The customer user id is reset to an empty string.
     */
    public static void clear()
    {
        Log.d(LOG_TAG, "clear");
        isNativeInitialized = false;
        _isGoogleAttributed = false;
        AppsFlyerLib.getInstance().setCustomerUserId("");
    }

    /**
     * Every failure is caught and logged, including malformed JSON in eventValues. Before start,
     * getInstance returns null, and the resulting NullPointerException is logged like any other
     * error.
     */
    static void trackEvent(final String eventName, final String eventValues) {

        try {
            AFApi.getInstance().nativeTrackEvent(eventName, eventValues);
        } catch (JSONException e) {
            logError("trackEvent: JSON error = " + e.getMessage());
        }
        catch (Exception e) {
            logError("trackEvent: error = " + e.getMessage());
        }
    }

    /**
     * eventValues must be the text of a JSON object; jsonToMap turns nested objects and arrays
     * into Maps and Lists. For example, {"level":3,"tags":["a"]} gives level=3 and tags=[a].
     */
    public void nativeTrackEvent(final String eventName, final String eventValues) throws JSONException {
        JSONObject json = new JSONObject(eventValues);
        Map<String, Object> mapValues = jsonToMap(json);
        Map<String, Object> eventValuesMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : mapValues.entrySet()) {
            eventValuesMap.put(entry.getKey(), entry.getValue());
        }
        Log.d(LOG_TAG, "trackEvent: nativeTrackEvent = " + eventName + ", eventValues = " + eventValues + ", mapValuesSize = " + eventValuesMap.size());
        AppsFlyerLib.getInstance().logEvent(mInstance.mActivity, eventName, eventValuesMap);
    }

    public static void setCustomerUserId(final String newUserId)
    {
        AppsFlyerLib.getInstance().setCustomerUserId(newUserId);
    }

    /**
     * Reads the device id only when READ_PHONE_STATE is granted; any exception from getDeviceId
     * leaves the string empty. A non-empty id turns IMEI collection on and passes the id to the
     * SDK, otherwise collection is turned off. setup calls this, and so does a later permission
     * grant, which can switch collection on.
     */
    private void setEMEI()
    {
        TelephonyManager telephonyManager = (TelephonyManager)mInstance.mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String emeiString = "";

        if (ContextCompat.checkSelfPermission(mInstance.mActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            try {
                 emeiString = telephonyManager.getDeviceId();
            }
            catch (Exception ex)
            {
            }
        }

        if (emeiString != null && !emeiString.isEmpty())
        {
            AppsFlyerLib.getInstance().setCollectIMEI(true);
            AppsFlyerLib.getInstance().setImeiData(emeiString);
        }
        else
        {
            AppsFlyerLib.getInstance().setCollectIMEI(false);
        }
    }

    /**
     * Turns Android ID collection on unconditionally, with the value read from Settings.Secure.
     */
    private void setAndroidId()
    {
        String android_id = Settings.Secure.getString(mInstance.mActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        AppsFlyerLib.getInstance().setCollectAndroidID(true);
        AppsFlyerLib.getInstance().setAndroidIdData(android_id);
    }

    /**
     * The SDK gets AF_DEV_KEY and the conversion listener through init before start.
     * waitForCustomerUserId(false) lets it start without waiting for the user id that initialize
     * sets later. The device identifiers are applied after start.
     */
    private void setup()
    {
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> data) {

                // Adds the AppsFlyer UID to the map the SDK passed in, which ConversionData then
                // keeps by reference, so native receives the UID with the attribution fields.
                data.put(APPSFLYER_UID_KEY, AppsFlyerLib.getInstance().getAppsFlyerUID(mInstance.mActivity));

                Log.d(LOG_TAG, "");
                Log.d(LOG_TAG, "onInstallConversionDataLoaded. Attributes:");
                Log.d(LOG_TAG, "------------------------");
                for (String attrName : data.keySet()) {
                    Log.d(LOG_TAG, "attribute: " + attrName + " = " + data.get(attrName));
                }
                Log.d(LOG_TAG, "------------------------");
                Log.d(LOG_TAG, "");

                ConversionData cd = new ConversionData();
                cd.initialize(data);

                String afStatus = cd.getAfStatus();

                // Only a non-organic install with this media source sets the flag; organic data has
                // no media source, so it is read only for non-organic installs. Nothing here
                // clears it except clear().
                if (afStatus.equals("Non-organic") && cd.getMediaSource().equals("googleadwords_int"))
                {
                    _isGoogleAttributed = true;
                }

                // The install cache is replaced whether or not the flag was set; delivery still
                // needs native initialization and a finished lookup.
                mInstance.installCache = cd;

                mInstance.tryCallNativeCachedData();
            }
            @Override
            public void onConversionDataFail(String error) {
                AFApi.logError("error. onInstallConversionFailure data: " + error);
            }
            @Override
            public void onAppOpenAttribution(Map<String, String> data) {

                // Adds the same UID here; because these values are strings, they are copied into a
                // new map through initializeWithStringString.
                data.put(APPSFLYER_UID_KEY, AppsFlyerLib.getInstance().getAppsFlyerUID(mInstance.mActivity));

                Log.d(LOG_TAG, "");
                Log.d(LOG_TAG, "onAppOpenAttribution. Attributes:");
                Log.d(LOG_TAG, "------------------------");
                for (String attrName : data.keySet()) {
                    Log.d(LOG_TAG, "attribute: " + attrName + " = " + data.get(attrName));
                }
                Log.d(LOG_TAG, "------------------------");
                Log.d(LOG_TAG, "");

                ConversionData cd = new ConversionData();
                cd.initializeWithStringString(data);
                mInstance.attributionCache = cd;

                mInstance.tryCallNativeCachedData();
            }
            @Override
            public void onAttributionFailure(String error) {
                AFApi.logError("error onAttributionFailure data: " + error);
            }
        };

        Application app = mInstance.mActivity.getApplication();

        AppsFlyerLib appsflyer = AppsFlyerLib.getInstance();

        appsflyer.setHost("", "appsflyersdk.com");

        // Only logs the result. Any status other than FOUND ends early, and an exception from
        // toString on the deep link is caught and treated as no data.
        appsflyer.subscribeForDeepLink(new DeepLinkListener(){
            @Override
            public void onDeepLinking(DeepLinkResult deepLinkResult) {
                DeepLinkResult.Status status = deepLinkResult.getStatus();
                if (status == DeepLinkResult.Status.FOUND) {
                    Log.d(LOG_TAG, "Deep link found");
                } else if (status == DeepLinkResult.Status.NOT_FOUND) {
                    Log.d(LOG_TAG, "Deep link not found");
                    return;
                } else {
                    Log.d(LOG_TAG, "There was an error getting Deep Link data: " + deepLinkResult.getError().toString());
                    return;
                }

                DeepLink deepLinkObj = deepLinkResult.getDeepLink();
                try {
                    Log.d(LOG_TAG, "The DeepLink data is: " + deepLinkObj.toString());
                } catch (Exception e) {
                    Log.d(LOG_TAG, "DeepLink data came back null");
                    return;
                }

                if (deepLinkObj.isDeferred()) {
                    Log.d(LOG_TAG, "This is a deferred deep link");
                } else {
                    Log.d(LOG_TAG, "This is a direct deep link");
                }
            }
        });

        appsflyer.init(AF_DEV_KEY, conversionDataListener, app);
        appsflyer.waitForCustomerUserId(false);
        appsflyer.start(app);

        setEMEI();
        setAndroidId();
    }

    /**
     * Called from initialize, from both listeners and once the advertising-id lookup is over, so
     * whichever of them comes last triggers delivery. Each call resends both caches, so native can
     * receive the same data more than once.
     */
    public void tryCallNativeCachedData()
    {
        if (isNativeInitialized && fetchedAdvertisingInfo)
        {
            callNativeCachedData();
        }
    }

    /**
     * Each cache is turned to JSON on the calling thread, and the native call is posted to the GL
     * thread. The advertising id and limit flag are read when the lambda runs. Install data is
     * posted before attribution, and a missing cache is only logged.
     */
    private void callNativeCachedData()
    {
        if (mInstance.installCache != null)
        {
            Log.d(LOG_TAG, "callNativeCachedData: try set install conversion");
            final String installConversionJson = mInstance.installCache.toJson();
            mInstance.mActivity.runOnGLThread(() -> {
                onConversion(installConversionJson, advertisingId, isLimitAdTrackingEnabled);
            });
        }
        else
        {
            Log.d(LOG_TAG, "callNativeCachedData: has't install conversion");
        }
        if (mInstance.attributionCache != null)
        {
            Log.d(LOG_TAG, "callNativeCachedData: try set attribution");
            final String attributionCacheJson = mInstance.attributionCache.toJson();
            mInstance.mActivity.runOnGLThread(() -> {
                onAttribution(attributionCacheJson, advertisingId, isLimitAdTrackingEnabled);
            });
        }
        else
        {
            Log.d(LOG_TAG, "callNativeCachedData: has't attribution");
        }
    }

    /**
     * Returns an empty map when json is JSONObject.NULL, otherwise a recursive conversion.
     */
    private Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Recurses into nested objects and arrays, so the result holds only Maps, Lists and JSON leaf
     * values; JSONObject.NULL values are kept as they are.
     */
    private Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Converts arrays the same way and keeps element order.
     */
    private List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * The native forward is skipped while there is no instance or no activity.
     */
    public static void logError(final String message)
    {
        Log.e(LOG_TAG, message);

        final AppActivity activity = mInstance != null ? mInstance.mActivity : null;
        if (activity != null) {
            activity.runOnGLThread(() -> processNativeLogError(message));
        }
    }

    /**
     * Returns an empty string before start or when there is no activity.
     */
    public static String getAppsFlyerUID()
    {
        if (mInstance != null && mInstance.mActivity != null) {
            return AppsFlyerLib.getInstance().getAppsFlyerUID(mInstance.mActivity);
        }

        return "";
    }

    /**
     * False before any install conversion arrives and after clear.
     */
    public static boolean isGoogleAttributed()
    {
        return _isGoogleAttributed;
    }

    private native static void processNativeLogError(final String message);

    /**
     * These receive the flat JSON from ConversionData.toJson, the advertising id (empty when it is
     * unavailable) and the limit-ad-tracking flag.
     */
    private  native static void onConversion(String data, String advertisingId, boolean isLimitAdTrackingEnabled);
    private  native static void onAttribution(String data, String advertisingId, boolean isLimitAdTrackingEnabled);

    public   native static void processDeeplink(final String uri);
}
