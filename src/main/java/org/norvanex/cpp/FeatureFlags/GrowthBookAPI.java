/*
 * Keeps one GrowthBook SDK client behind static methods, and sends the SDK's callbacks to native
 * handlers on the Cocos2d-x GL thread. Calls must come in order: start stores the activity, and
 * only then can initialize build the client and begin the auto refresh. Until then the getters
 * return defaults and setAttribution does nothing. The singleton's activity reference, SDK client
 * and refresh job are shared by all the static methods.
 */
package org.norvanex.cpp.FeatureFlags;

import android.util.Log;

import androidx.lifecycle.LifecycleOwnerKt;

import com.sdk.growthbook.GBSDKBuilder;
import com.sdk.growthbook.GrowthBookSDK;
import com.sdk.growthbook.kotlinx.serialization.GBValueKt;
import com.sdk.growthbook.model.GBValue;
import com.sdk.growthbook.network.GBNetworkDispatcherOkHttp;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import kotlin.Unit;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;

import org.norvanex.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class GrowthBookAPI {

    // logging
    private static final String LOG_TAG = "GrowthBookAPI";

    // members
    private WeakReference<AppActivity> _activity = null;
    /**
     * Created lazily by start and never cleared, so every other method has to check it for null.
     */
    private static GrowthBookAPI _instance = null;
    private GrowthBookSDK _growthBook = null;
    /**
     * The job that collects the auto-refresh flow. It is kept so that a later initialize can
     * cancel it.
     */
    private Job _autoRefresh = null;

    // start
    public static void start(AppActivity activity) {
        // A second call to start keeps the same instance and its SDK client, and only replaces the
        // activity reference.
        if (_instance == null) {
            _instance = new GrowthBookAPI();
        }

        // A weak reference, so the activity can still be collected. If it is, initialize returns
        // early.
        _instance._activity = new WeakReference<>(activity);
    }

    // initialize
    public static void initialize(String url, String apiKey) {
        Log.d(LOG_TAG, "initialize: url = " + url);

        // guard
        AppActivity activity = null;
        if (_instance != null && _instance._activity != null) {
            activity = _instance._activity.get();
        }
        // Without a live activity there is no lifecycle scope for the auto refresh, so the whole
        // setup is skipped and the getters keep returning defaults.
        if (activity == null) {
            return;
        }

        // setup growth book
        GBSDKBuilder builder = getGbsdkBuilder(url, apiKey);
        // Calling initialize again replaces the SDK instance used by the getters and setters, and
        // stops the auto refresh of the instance it replaces.
        if (_instance._autoRefresh != null) {
            // A null cause cancels the job with the default cancellation exception.
            _instance._autoRefresh.cancel((CancellationException) null);
        }
        // A new builder is made on every call, so the callbacks and settings below are attached to
        // each new client.
        _instance._growthBook = builder.initialize();

        // refresh cache
        _instance._growthBook.refreshCache();

        // start auto refresh
        _instance._autoRefresh = FlowKt.launchIn(
                _instance._growthBook.startAutoRefreshFeatures(),
                LifecycleOwnerKt.getLifecycleScope(activity));
    }

    // getters
    public static boolean isFeatureOn(String featureKey) {
        // Before initialize has succeeded, every flag reads as off.
        if (_instance != null && _instance._growthBook != null) {
            return _instance._growthBook.isOn(featureKey);
        }
        return false;
    }

    public static String getFeatureValue(String featureKey) {
        GBValue value = null;
        if (_instance != null && _instance._growthBook != null) {
            // The gbValue may be null, and getRawGbValue turns that into the JSON null text.
            value = _instance._growthBook.feature(featureKey).getGbValue();
        }
        // The result is serialized JSON text, so the boolean true comes back as "true" and a
        // string value keeps its quotes.
        return getRawGbValue(value);
    }

    // setters
    public static void setAttribution(String jsonString) {
        Log.d(LOG_TAG, "setAttribution");

        // Guard
        if (_instance == null || _instance._growthBook == null || jsonString == null ||
                jsonString.isEmpty()) {
            return;
        }

        // Parse the JSON string into a JsonElement object
        JsonElement jsonElement = Json.Default.parseToJsonElement(jsonString);
        // A JSON array or primitive is logged and ignored. Only an object can be turned into named
        // attributes.
        if (!(jsonElement instanceof JsonObject)) {
            Log.w(LOG_TAG, "setAttribution: expected a JSON object");
            return;
        }

        JsonObject jsonObject = (JsonObject) jsonElement;
        Map<String, GBValue> attributes = new HashMap<>();
        // Each top-level key becomes one attribute, and nested objects or arrays are converted
        // whole by GBValue.from.
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            GBValue gbValue = GBValueKt.from(GBValue.Companion, entry.getValue());
            attributes.put(entry.getKey(), gbValue);
        }
        // The whole map is passed in one call instead of key by key.
        _instance._growthBook.setAttributes(attributes);
    }

    // internal functions
    private static GBSDKBuilder getGbsdkBuilder(String url, String apiKey) {

        // initialize growth book
        final GBSDKBuilder builder = new GBSDKBuilder(apiKey, url, null,
                new GBNetworkDispatcherOkHttp(), new HashMap<>(), null,
                ((experiment, gbExperimentResult) -> {
                    // forward the viewed experiment to native code on the GL thread
                    Cocos2dxHelper.runOnGLThread(() -> {
                        // The experiment key and variation id are read right away, and only the
                        // native call is queued to the GL thread.
                        onExperimentViewed(experiment.getKey(), gbExperimentResult.getVariationId());
                    });
                    // Kotlin function types need a Unit return from Java lambdas.
                    return Unit.INSTANCE;
                }),
                false, true, true);
        // Only a successful refresh reaches native code. On failure the error is dropped and
        // nothing is sent.
        builder.setRefreshHandler((success, error) -> {
            if (success) {
                Cocos2dxHelper.runOnGLThread(GrowthBookAPI::onFeaturesRefreshed);
            }
            return Unit.INSTANCE;
        });
        builder.setFeatureUsageCallback((featureKey, result) -> {
            // Get the experiment and featureResult info from result
            String experimentKey = null;
            // -1 marks a result with no experiment result. The key is set only when both the
            // experiment and its result exist.
            int variationId = -1;
            if (result.getExperiment() != null && result.getExperimentResult() != null) {
                experimentKey = result.getExperiment().getKey();
            }
            if (result.getExperimentResult() != null) {
                variationId = result.getExperimentResult().getVariationId();
            }
            // Copied into effectively final locals so the GL-thread lambda can capture them.
            String finalExperimentKey = experimentKey;
            int finalVariationId = variationId;
            Cocos2dxHelper.runOnGLThread(() ->
                    onFeatureUsed(finalExperimentKey, finalVariationId, getRawGbValue(result.getGbValue()), result.getSource().toString()));
            return Unit.INSTANCE;
        });

        // return initialized builder
        return builder;
    }

    /**
     * Both getFeatureValue and the feature-usage callback use this to hand native code a JSON
     * string.
     */
    private static String getRawGbValue(GBValue gbValue) {
        if (gbValue != null) {
            return GBValueKt.gbSerialize(gbValue).toString();
        } else {
            return JsonNull.INSTANCE.getContent();
        }
    }

    // native method to handle experiments
    public static native void onExperimentViewed(String experimentKey,
                                                 int variationId);

    /**
     * Called on the GL thread after each successful feature refresh.
     */
    public static native void onFeaturesRefreshed();

    public static native void onFeatureUsed(String experimentKey,
                                            int variationId,
                                            String rawValue,
                                            String source);
}
