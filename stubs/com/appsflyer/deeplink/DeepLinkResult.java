// Stand-in for AppsFlyer's DeepLinkResult: a deep link lookup's outcome, FOUND with its link, NOT_FOUND, or ERROR.
package com.appsflyer.deeplink;

public class DeepLinkResult {

    public enum Status {
        FOUND,
        NOT_FOUND,
        ERROR
    }

    private final DeepLink deepLink;
    private final String error;

    public DeepLinkResult(DeepLink deepLink, String error) {
        this.deepLink = deepLink;
        this.error = error;
    }

    public Status getStatus() {
        if (error != null) {
            return Status.ERROR;
        }
        return deepLink != null ? Status.FOUND : Status.NOT_FOUND;
    }

    public String getError() {
        return error;
    }

    public DeepLink getDeepLink() {
        return deepLink;
    }
}
