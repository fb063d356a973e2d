/*
 * Looks up the system's default proxy choice for a URL and returns the first non-direct proxy as
 * "host:port", or an empty string when there is none or the lookup fails.
 */
package org.norvanex.cpp.Helpers;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

public class ProxyHelper {
    public static String getProxyForUrl(String url) {
        try {
            URI uri = new URI(url);
            List<Proxy> proxies = ProxySelector.getDefault().select(uri);
            for (Proxy proxy : proxies) {
                // A DIRECT entry means no proxy for this route, so the loop moves on to the next
                // candidate.
                if(proxy.type() == Proxy.Type.DIRECT) {
                    Log.d("ProxyHelper", "No Proxy");
                    continue;
                }
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                if (address != null) {
                    // A proxy at example.net port 8080 yields "example.net:8080".
                    return address.getHostName() + ":" + address.getPort();
                }
            }
        }
        catch (Exception e) {
            // A malformed URL ends up here and produces the empty string.
            e.printStackTrace();
        }
        return "";
    }
}
