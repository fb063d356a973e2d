// Stand-in for AppsFlyer's DeepLink: a deep link found, direct or deferred (one that led to the install).
package com.appsflyer.deeplink;

public class DeepLink {

    private final boolean deferred;

    public DeepLink(boolean deferred) {
        this.deferred = deferred;
    }

    public boolean isDeferred() {
        return deferred;
    }
}
