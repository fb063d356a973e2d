// Stand-in for the GrowthBook SDK's GBExperiment (io.growthbook.sdk:GrowthBook), see GBSDKBuilder.
package com.sdk.growthbook.model;

public class GBExperiment {

    private final String key;

    /**
     * Only the key is kept; GrowthBook's experiment also carries variations, weights and coverage.
     */
    public GBExperiment(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
