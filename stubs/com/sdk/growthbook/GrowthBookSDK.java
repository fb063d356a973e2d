// Stand-in for the GrowthBook SDK's GrowthBookSDK (io.growthbook.sdk:GrowthBook), see GBSDKBuilder. It fetches the
// features through the real network dispatcher (GET {apiHost}/api/features/{key}, server-sent events from
// {streamingHost}/sub/{key}) and evaluates a feature by its rules in order: a rule whose condition's attributes all
// equal the user's applies; a force rule gives its value; an experiment rule picks a variation from a hash of the
// hash attribute (default "id"), reported to the tracking callback; otherwise the default value.
package com.sdk.growthbook;

import com.sdk.growthbook.kotlinx.serialization.GBValueKt;
import com.sdk.growthbook.model.GBExperiment;
import com.sdk.growthbook.model.GBExperimentResult;
import com.sdk.growthbook.model.GBFeatureResult;
import com.sdk.growthbook.model.GBFeatureSource;
import com.sdk.growthbook.model.GBValue;
import com.sdk.growthbook.utils.GBError;
import com.sdk.growthbook.utils.Resource;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

public class GrowthBookSDK {

    private final GBSDKBuilder builder;
    private volatile JsonObject features = new JsonObject(new HashMap<>());
    private volatile Map<String, GBValue> attributes;

    GrowthBookSDK(GBSDKBuilder builder) {
        this.builder = builder;
        this.attributes = new HashMap<>(builder.attributes);
    }

    public void refreshCache() {
        builder.networkDispatcher.consumeGETRequest(builder.apiHost + "/api/features/" + builder.apiKey,
                response -> {
                    applyFeatures(response);
                    return Unit.INSTANCE;
                },
                error -> {
                    if (builder.refreshHandler != null) {
                        builder.refreshHandler.invoke(false, new GBError(error));
                    }
                    return Unit.INSTANCE;
                });
    }

    public Flow<Resource<String>> startAutoRefreshFeatures() {
        return FlowKt.onEach(builder.networkDispatcher.consumeSSEConnection(builder.streamingHost + "/sub/" + builder.apiKey),
                (resource, continuation) -> {
                    if (resource instanceof Resource.Success) {
                        applyFeatures(((Resource.Success<String>) resource).getData());
                    }
                    return Unit.INSTANCE;
                });
    }

    public boolean isOn(String id) {
        GBValue value = feature(id).getGbValue();
        String json = value == null ? "null" : GBValueKt.gbSerialize(value).toString();
        return !json.equals("null") && !json.equals("false") && !json.equals("0") && !json.equals("\"\"");
    }

    public GBFeatureResult feature(String id) {
        if (!(features.get(id) instanceof JsonObject feature)) {
            return result(id, null, GBFeatureSource.unknownFeature, null, null);
        }
        if (feature.get("rules") instanceof JsonArray rules) {
            for (JsonElement element : rules) {
                JsonObject rule = (JsonObject) element;
                if (!matches(rule.get("condition"))) {
                    continue;
                }
                // A force rule applies to every matching user here; GrowthBook also checks the
                // rule's coverage or range, which gradual rollouts use.
                if (rule.containsKey("force")) {
                    return result(id, rule.get("force"), GBFeatureSource.force, null, null);
                }
                GBValue hashValue = attributes.get(text(rule.get("hashAttribute"), "id"));
                if (rule.get("variations") instanceof JsonArray variations && hashValue != null) {
                    GBExperiment experiment = new GBExperiment(text(rule.get("key"), id));
                    // The variation is String.hashCode of the key plus the serialized attribute,
                    // modulo the variation count, and every user is included; GrowthBook hashes
                    // with FNV-1a and applies coverage and weights, so its assignments differ from
                    // these.
                    int variationId = Math.floorMod((experiment.getKey() + GBValueKt.gbSerialize(hashValue)).hashCode(),
                            variations.size());
                    GBExperimentResult experimentResult = new GBExperimentResult(variationId);
                    builder.trackingCallback.invoke(experiment, experimentResult);
                    return result(id, variations.get(variationId), GBFeatureSource.experiment, experiment, experimentResult);
                }
            }
        }
        return result(id, feature.get("defaultValue"), GBFeatureSource.defaultValue, null, null);
    }

    public void setAttributes(Map<String, GBValue> attributes) {
        this.attributes = new HashMap<>(attributes);
    }

    private void applyFeatures(String response) {
        JsonObject payload = (JsonObject) Json.Default.parseToJsonElement(response);
        features = (JsonObject) payload.get("features");
        if (builder.refreshHandler != null) {
            builder.refreshHandler.invoke(true, null);
        }
    }

    /**
     * Each condition field must serialize to exactly the attribute's value; GrowthBook conditions
     * also take operators such as $in or $gt and $or or $and logic, which here match only when
     * equal as raw JSON.
     */
    private boolean matches(JsonElement condition) {
        if (!(condition instanceof JsonObject conditions)) {
            return true;
        }
        for (Map.Entry<String, JsonElement> entry : conditions.entrySet()) {
            GBValue attribute = attributes.get(entry.getKey());
            if (attribute == null || !GBValueKt.gbSerialize(attribute).equals(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static String text(JsonElement element, String fallback) {
        return element instanceof JsonPrimitive primitive ? primitive.getContent() : fallback;
    }

    private GBFeatureResult result(String id, JsonElement value, GBFeatureSource source,
                                   GBExperiment experiment, GBExperimentResult experimentResult) {
        GBValue gbValue = value == null ? null : GBValueKt.from(GBValue.Companion, value);
        GBFeatureResult result = new GBFeatureResult(gbValue, source, experiment, experimentResult);
        if (builder.featureUsageCallback != null) {
            builder.featureUsageCallback.invoke(id, result);
        }
        return result;
    }
}
