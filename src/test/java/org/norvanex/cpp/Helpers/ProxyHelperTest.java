/*
 * Checks ProxyHelper.getProxyForUrl against a controlled default ProxySelector. It should return
 * host:port of the first proxy that is not direct, or an empty string when all entries are direct
 * or the URL cannot be parsed.
 */
package org.norvanex.cpp.Helpers;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyHelperTest {

    /**
     * Saved at construction so restore() can put back the JVM-wide default and later tests see the
     * usual selector.
     */
    private final ProxySelector original = ProxySelector.getDefault();

    @After
    public void restore() {
        ProxySelector.setDefault(original);
    }

    private static void selectProxies(List<Proxy> proxies) {
        // Returns the same list for any URI, so each result depends only on that list.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return proxies;
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @Test
    public void givesTheFirstProxyPastDirectConnections() {
        // NO_PROXY comes first to show direct entries are skipped; the unresolved address keeps
        // proxy.test as host name, giving proxy.test:3128.
        selectProxies(List.of(Proxy.NO_PROXY,
                new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.test", 3128))));
        assertEquals("proxy.test:3128", ProxyHelper.getProxyForUrl("https://game.test/api"));
    }

    @Test
    public void givesEmptyForDirectConnectionsAndBadUrls() {
        selectProxies(List.of(Proxy.NO_PROXY));
        assertEquals("", ProxyHelper.getProxyForUrl("https://game.test/api"));
        // Input that cannot be parsed gives an empty string rather than an exception.
        assertEquals("", ProxyHelper.getProxyForUrl("not a url"));
    }
}
