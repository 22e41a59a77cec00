// Stand-in for catvod's proxy selector (see the class comment).
package com.github.catvod.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for catvod's built-in proxy selector (com.github.catvod.net, not served): no proxy
 * rules are configured here, so it hands on to the system's selector, or goes direct.
 */
public final class OkProxySelector extends ProxySelector {
    @Override
    public List<Proxy> select(URI uri) {
        ProxySelector system = ProxySelector.getDefault();
        if (system != null && system != this) {
            return system.select(uri);
        }
        return Collections.singletonList(Proxy.NO_PROXY);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
    }
}
