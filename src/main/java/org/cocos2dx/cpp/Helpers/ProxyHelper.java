/*
 * Asks the system's default proxy selector which proxy applies to a URL and returns the first
 * non-direct proxy that has an address, formatted as "host:port". Direct entries are only logged.
 * An empty string means no usable proxy, an unparsable URL, or a failed lookup.
 */
package org.cocos2dx.cpp.Helpers;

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
            for (Proxy proxy: proxies){
                if (proxy.type() == Proxy.Type.DIRECT){
                    Log.d("ProxyHelper", "No Proxy");
                } else {
                    // The address is cast to InetSocketAddress; a proxy without an address is
                    // skipped and the search moves on to the next entry.
                    InetSocketAddress addr = (InetSocketAddress)proxy.address();
                    if (addr != null)
                        return (addr.getHostName() + ":" + addr.getPort());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
