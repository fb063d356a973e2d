// Stand-in for the GrowthBook SDK's GBExperimentResult (io.growthbook.sdk:GrowthBook), see GBSDKBuilder.
package com.sdk.growthbook.model;

public class GBExperimentResult {

    private final int variationId;

    /**
     * Only the variation index is kept; GrowthBook's result also reports inExperiment and the
     * chosen value.
     */
    public GBExperimentResult(int variationId) {
        this.variationId = variationId;
    }

    public int getVariationId() {
        return variationId;
    }
}
