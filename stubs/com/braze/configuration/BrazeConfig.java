// Stand-in for Braze's BrazeConfig: the API key, endpoint and SDK authentication setting Braze is configured with.
package com.braze.configuration;

public class BrazeConfig {

    private final String apiKey;
    private final String customEndpoint;
    private final boolean isSdkAuthenticationEnabled;

    private BrazeConfig(Builder builder) {
        apiKey = builder.apiKey;
        customEndpoint = builder.customEndpoint;
        isSdkAuthenticationEnabled = builder.isSdkAuthenticationEnabled;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getCustomEndpoint() {
        return customEndpoint;
    }

    public static class Builder {
        private String apiKey;
        private String customEndpoint;
        private boolean isSdkAuthenticationEnabled;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setCustomEndpoint(String customEndpoint) {
            this.customEndpoint = customEndpoint;
            return this;
        }

        public Builder setIsSdkAuthenticationEnabled(boolean isSdkAuthenticationEnabled) {
            this.isSdkAuthenticationEnabled = isSdkAuthenticationEnabled;
            return this;
        }

        public BrazeConfig build() {
            return new BrazeConfig(this);
        }
    }
}
