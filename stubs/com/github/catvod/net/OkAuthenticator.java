// Stand-in for catvod's proxy authenticator (see the class comment).
package com.github.catvod.net;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Stands in for catvod's proxy authenticator (com.github.catvod.net, not served): no proxy
 * credentials are configured here, so a challenge is not answered (OkHttp then gives up).
 */
public final class OkAuthenticator implements Authenticator {
    @Override
    public Request authenticate(Route route, Response response) {
        return null;
    }
}
