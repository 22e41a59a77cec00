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
        // Kind 0 checks through ExoPlayerManager.verifyHostname; any other kind delegates to
        // OkHttp.a.
        switch (this.kind) {
            case 0:
                return ExoPlayerManager.verifyHostname(hostname, session);
            default:
                return OkHttp.a(hostname, session);
        }
    }
}
