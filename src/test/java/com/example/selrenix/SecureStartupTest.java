/*
 * Checks that the startup channel calls fail closed. secureStartupPost is pointed at a local
 * endpoint through the selrenix.startup.endpoint system property. StartupDns is checked to resolve
 * only that endpoint's host, and the bgp and bgap calls must answer with their error codes.
 * tearDown clears the property and stops any server, so no test leaks into another.
 */
package com.example.selrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.channel.StartupDns;
import io.flutter.plugin.common.MethodChannel;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Startup attestation and licence stay in force; nothing passes them. */
@RunWith(RobolectricTestRunner.class)
public class SecureStartupTest {
    private static final String MAIN = "com.selrenix/main";
    private DartSide dart;
    /**
     * The local endpoint of the current test, or null; it counts the requests it received.
     */
    private RefusingStartupServer server;

    @Before
    public void setUp() {
        dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine());
    }

    @After
    public void tearDown() {
        System.clearProperty("selrenix.startup.endpoint");
        if (server != null) {
            server.stop();
        }
    }

    private MethodChannel.Reply post() {
        Map<String, Object> args = new HashMap<>();
        args.put("q", "x");
        // timeoutMs of 2000 bounds the request; closedPortGivesPostFailedWithinTheTimeout relies
        // on this bound.
        args.put("timeoutMs", 2000);
        return dart.call(MAIN, "secureStartupPost", args, 10_000);
    }

    @Test
    public void refusingServerGivesPostFailedAfterARealRequest() throws Exception {
        server = new RefusingStartupServer(0);
        System.setProperty("selrenix.startup.endpoint", server.startAndGetUrl());
        MethodChannel.Reply reply = post();
        assertEquals("secure_startup_post_failed", reply.errorCode);
        // Exactly one request reached the server, so the failure followed a real exchange rather
        // than an early refusal.
        assertEquals(1, server.requests.get());
    }

    @Test
    public void closedPortGivesPostFailedWithinTheTimeout() throws Exception {
        int port;
        // Binding port 0 and then closing the socket gives a port that was free a moment ago, so
        // nothing should accept connections there.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("selrenix.startup.endpoint", "http://localhost:" + port + "/startup");
        long start = System.currentTimeMillis();
        assertEquals("secure_startup_post_failed", post().errorCode);
        // A refused connection must fail at once, well within the 2000 ms timeout.
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void startupDnsResolvesOnlyTheEndpointHost() throws Exception {
        System.setProperty("selrenix.startup.endpoint", "http://localhost:1/startup");
        // Host matching ignores case: LOCALHOST is accepted for an endpoint whose host is written
        // localhost.
        assertTrue(StartupDns.INSTANCE.lookup("LOCALHOST").get(0).isLoopbackAddress());
        try {
            StartupDns.INSTANCE.lookup("example.org");
            fail("another host resolved");
        } catch (UnknownHostException e) {
            assertEquals("startup host rejected", e.getMessage());
        }
    }

    @Test
    public void bootGuardRefusesTicketAndProof() {
        Map<String, Object> args = new HashMap<>();
        // Each of the four fields gets the same two-character value, and both calls must still
        // answer with their error codes.
        for (String k : new String[] {"buildNonce", "grantDigest", "stateDigest", "binding"}) {
            args.put(k, "00");
        }
        assertEquals("bgp_err", dart.call(MAIN, "bgp", args).errorCode);
        assertEquals("bgap_err", dart.call(MAIN, "bgap", null).errorCode);
    }
}
