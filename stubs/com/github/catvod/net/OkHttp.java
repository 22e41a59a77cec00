// Stand-in for catvod's OkHttp holder (see the class comment).
package com.github.catvod.net;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Stands in for catvod's OkHttp holder (com.github.catvod.net, not served): the shared proxy
 * selector and authenticator, and its hostname check (the platform's default verifier).
 */
public final class OkHttp {
    private static final OkProxySelector SELECTOR = new OkProxySelector();
    private static final OkAuthenticator AUTHENTICATOR = new OkAuthenticator();

    public static OkProxySelector selector() {
        return SELECTOR;
    }

    public static OkAuthenticator authenticator() {
        return AUTHENTICATOR;
    }

    public static boolean a(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
