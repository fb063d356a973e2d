// Stand-in for the GrowthBook SDK's GBSDKBuilder (io.growthbook.sdk:GrowthBook): Maven Central serves here no
// version that has GrowthBookSDK.startAutoRefreshFeatures (README). It keeps the settings and callbacks.
package com.sdk.growthbook;

import com.sdk.growthbook.model.GBExperiment;
import com.sdk.growthbook.model.GBExperimentResult;
import com.sdk.growthbook.model.GBFeatureResult;
import com.sdk.growthbook.model.GBValue;
import com.sdk.growthbook.network.NetworkDispatcher;
import com.sdk.growthbook.utils.GBError;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class GBSDKBuilder {

    final String apiKey;
    final String apiHost;
    final String streamingHost;
    final NetworkDispatcher networkDispatcher;
    final Map<String, GBValue> attributes;
    final Function2<GBExperiment, GBExperimentResult, Unit> trackingCallback;
    Function2<Boolean, GBError, Unit> refreshHandler = null;
    Function2<String, GBFeatureResult, Unit> featureUsageCallback = null;

    public GBSDKBuilder(String apiKey, String apiHost, String streamingHost, NetworkDispatcher networkDispatcher,
                        Map<String, GBValue> attributes, String encryptionKey,
                        Function2<GBExperiment, GBExperimentResult, Unit> trackingCallback,
                        boolean remoteEval, boolean enableLogging, boolean cachingEnabled) {
        // encryptionKey, remoteEval, enableLogging and cachingEnabled are dropped here, while the
        // GrowthBook builder uses them to decrypt, evaluate remotely, log and cache features.
        this.apiKey = apiKey;
        this.apiHost = apiHost;
        this.streamingHost = streamingHost != null ? streamingHost : apiHost;
        this.networkDispatcher = networkDispatcher;
        this.attributes = attributes;
        this.trackingCallback = trackingCallback;
    }

    public GBSDKBuilder setRefreshHandler(Function2<Boolean, GBError, Unit> refreshHandler) {
        this.refreshHandler = refreshHandler;
        return this;
    }

    public GBSDKBuilder setFeatureUsageCallback(Function2<String, GBFeatureResult, Unit> featureUsageCallback) {
        this.featureUsageCallback = featureUsageCallback;
        return this;
    }

    public GrowthBookSDK initialize() {
        return new GrowthBookSDK(this);
    }
}
