// Stand-in for the startup attestation server (remote, not available): a loopback HTTP server that
// reads each request and refuses it with 403. Point the setting selrenix.startup.endpoint at it.
// Run alone: java ... com.example.selrenix.RefusingStartupServer [PORT]
package com.example.selrenix;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class RefusingStartupServer extends NanoHTTPD {
    public final AtomicInteger requests = new AtomicInteger();

    public RefusingStartupServer(int port) {
        super("127.0.0.1", port);
    }

    /** Starts on the port (0: a free one) and returns the endpoint URL to put in the setting. */
    public String startAndGetUrl() throws IOException {
        start(SOCKET_READ_TIMEOUT, true);
        return "http://localhost:" + getListeningPort() + "/startup";
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            session.parseBody(new HashMap<>());
        } catch (Exception ignored) {
        }
        requests.incrementAndGet();
        return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "refused");
    }

    public static void main(String[] args) throws Exception {
        RefusingStartupServer server = new RefusingStartupServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("-Dselrenix.startup.endpoint=" + server.startAndGetUrl());
        Thread.currentThread().join();
    }
}
