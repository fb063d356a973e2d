// Stand-in for the GrowthBook SDK's feature source (io.growthbook.sdk:GrowthBook), see GBSDKBuilder.
package com.sdk.growthbook.model;

public enum GBFeatureSource {
    unknownFeature, defaultValue, force, experiment
}
