// Stand-in for AppsFlyer's AppsFlyerLib. There is no attribution server here, so start reports what the service
// reports for an install no ad led to: an organic install (af_status=Organic, no media_source), and to the deep
// link subscriber on the install's first launch, no deferred deep link. Callbacks run on the main looper. It keeps
// the customer user id, the events logged, the uninstall token and the IMEI it may collect (a test reads them); the
// AppsFlyer UID is made once per install.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {

    private static final String PREFERENCES = "appsflyer_stand_in";
    private static AppsFlyerLib instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Pair<String, Map<String, Object>>> loggedEvents = new ArrayList<>();
    private AppsFlyerConversionListener conversionListener;
    private DeepLinkListener deepLinkListener;
    private String customerUserId;
    private String uninstallToken;
    private String imei;
    private boolean waitForCustomerUserId;
    private Context startWaitingForCustomerUserId;

    public static AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    /**
     * Fixed text here; AppsFlyer returns its SDK version.
     */
    public String getSdkVersion() {
        return "stand-in";
    }

    public void setCollectIMEI(boolean collect) {
        if (!collect) {
            imei = null;
        }
    }

    public void setImeiData(String imei) {
        this.imei = imei;
    }

    public String getImeiData() {
        return imei;
    }

    // The Android id and the host only shape the reports sent to the server, which is not here.
    public void setCollectAndroidID(boolean collect) {
    }

    public void setAndroidIdData(String androidId) {
    }

    public void setHost(String hostPrefix, String hostName) {
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }

    public String getUninstallToken() {
        return uninstallToken;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
        if (startWaitingForCustomerUserId != null) {
            Context context = startWaitingForCustomerUserId;
            startWaitingForCustomerUserId = null;
            start(context);
        }
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    /**
     * Kept in memory only; AppsFlyer sends the event to its servers.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        loggedEvents.add(new Pair<>(eventName, eventValues));
    }

    public List<Pair<String, Map<String, Object>>> getLoggedEvents() {
        return loggedEvents;
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    /**
     * The dev key and context are ignored; AppsFlyer uses the key to identify the app to its
     * servers.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
        return this;
    }

    public void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
    }

    public void start(Context context) {
        if (waitForCustomerUserId && customerUserId == null) {
            startWaitingForCustomerUserId = context;
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        boolean firstLaunch = !preferences.getBoolean("launched", false);
        preferences.edit().putBoolean("launched", true).apply();

        Map<String, Object> conversionData = new HashMap<>();
        conversionData.put("af_status", "Organic");
        conversionData.put("is_first_launch", firstLaunch);
        AppsFlyerConversionListener listener = conversionListener;
        DeepLinkListener deepLinks = deepLinkListener;
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onConversionDataSuccess(conversionData);
            }
            if (firstLaunch && deepLinks != null) {
                deepLinks.onDeepLinking(new DeepLinkResult(null, null));
            }
        });
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            preferences.edit().putString("uid", uid).apply();
        }
        return uid;
    }
}
