// Stand-in for AppsFlyer's DeepLinkListener: hears the outcome of a deep link lookup.
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult deepLinkResult);
}
