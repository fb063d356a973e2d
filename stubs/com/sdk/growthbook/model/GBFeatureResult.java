// Stand-in for the GrowthBook SDK's GBFeatureResult (io.growthbook.sdk:GrowthBook), see GBSDKBuilder.
package com.sdk.growthbook.model;

public class GBFeatureResult {

    private final GBValue gbValue;
    private final GBFeatureSource source;
    private final GBExperiment experiment;
    private final GBExperimentResult experimentResult;

    /**
     * GrowthBook's result also exposes on and off flags derived from the value; these are absent
     * here.
     */
    public GBFeatureResult(GBValue gbValue, GBFeatureSource source, GBExperiment experiment,
                           GBExperimentResult experimentResult) {
        this.gbValue = gbValue;
        this.source = source;
        this.experiment = experiment;
        this.experimentResult = experimentResult;
    }

    public GBValue getGbValue() {
        return gbValue;
    }

    public GBFeatureSource getSource() {
        return source;
    }

    public GBExperiment getExperiment() {
        return experiment;
    }

    public GBExperimentResult getExperimentResult() {
        return experimentResult;
    }
}
