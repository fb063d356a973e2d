// Stand-in for Didomi's DidomiInitializeParameters: the settings the SDK is initialized with. Only the API key is
// kept: the notice and its configuration would come from Didomi's server, which is not here.
package io.didomi.sdk;

public class DidomiInitializeParameters {

    public final String apiKey;

    public DidomiInitializeParameters(String apiKey, String localConfigurationPath, String remoteConfigurationUrl,
                                      String providerId, boolean disableDidomiRemoteConfig, String languageCode,
                                      String noticeId) {
        this.apiKey = apiKey;
    }
}
