/*
 * A HostnameVerifier whose verify result comes entirely from OkHttp.a, called with the same
 * hostname and session. The stored kind does not change the outcome.
 */
package com.example.selrenix.exoplayer;

import com.github.catvod.net.OkHttp;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class HostnameVerifierAdapter implements HostnameVerifier {
    public final int kind;

    public HostnameVerifierAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // Every kind delegates to OkHttp.a.
        switch (this.kind) {
            default:
                return OkHttp.a(hostname, session);
        }
    }
}
