/*
 * Exercises the app's local proxy server end to end over real loopback HTTP. setUp builds
 * MainActivity under Robolectric, registers a site with ProxyHandler and asks the main channel,
 * through DartSide, for the proxy port; that port becomes the base URL for HttpURLConnection
 * requests. When a test needs something behind the proxy, startUpstream launches a NanoHTTPD
 * server that echoes the path and query, plus the x-req and range headers it received, so
 * assertions can see exactly what the proxy forwarded. tearDown stops ProxyHandler and any
 * upstream, so the next test gets a fresh server and port.
 */
package com.example.selrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.channel.ProxyHandler;
import fi.iki.elonen.NanoHTTPD;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The local proxy server, by real HTTP requests on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ProxyServerTest {
    /**
     * Name of the method channel that every Dart-side call in these tests goes through.
     */
    private static final String MAIN = "com.selrenix/main";
    private ActivityController<MainActivity> controller;
    private DartSide dart;
    /**
     * Root URL of the proxy, built from the port that getProxyPort reports; each test appends its
     * request path to it.
     */
    private String base;
    /**
     * The echo server of the current test, or null if the test started none; it is kept so
     * tearDown can stop it.
     */
    private NanoHTTPD upstream;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = new DartSide(controller.get().getFlutterEngine());
        ProxyHandler.registerSite("site", "Api");
        base = "http://127.0.0.1:" + dart.call(MAIN, "getProxyPort", null).value;
    }

    @After
    public void tearDown() {
        // Stopping the proxy here keeps one test's server from answering the next test's requests.
        ProxyHandler.Companion.stop();
        if (upstream != null) {
            upstream.stop();
        }
    }

    /** A loopback server answering every request with 200, the path+query and the x-req header it got. */
    private NanoHTTPD startUpstream(int port) throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getListeningPort.
        // The body is the URI, a question mark and the raw query, so a request without a query
        // reads /seg.m4s?null.
        upstream = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession s) {
                String range = s.getHeaders().get("range");
                // A Range header switches the answer to 206, which is how the DASH test sees that
                // the range reached the upstream.
                Response r = newFixedLengthResponse(range == null ? Response.Status.OK : Response.Status.PARTIAL_CONTENT,
                        "text/x-test", s.getUri() + "?" + s.getQueryParameterString());
                // String.valueOf turns a missing header into the text null instead of failing.
                r.addHeader("X-Seen", String.valueOf(s.getHeaders().get("x-req")));
                r.addHeader("X-Range", String.valueOf(range));
                return r;
            }
        };
        // The server runs as a daemon, so a server left running does not keep the JVM alive.
        upstream.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return upstream;
    }

    private static HttpURLConnection open(String method, String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Every request carries X-Req: abc, so the upstream's X-Seen header shows whether the
        // proxy forwarded request headers.
        c.setRequestProperty("X-Req", "abc");
        return c;
    }

    private static String body(HttpURLConnection c) throws IOException {
        // For codes of 400 and above, getInputStream throws, so the error stream is read instead;
        // a null stream gives an empty body.
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void httpRelaysGetAndHeadWithHeadersAndLogsThem() throws Exception {
        // an outside site, reached through an HTTP proxy that the upstream plays; loopback itself is refused
        int upstreamPort = startUpstream(0).getListeningPort();
        // The system selector is kept so other hosts can be delegated to it and so it can be
        // restored in finally, since setDefault changes JVM-wide state.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Only video.example is routed to the echo server acting as an HTTP proxy, so the
                // target keeps its outside host while the bytes go to loopback.
                return uri.getHost().equals("video.example")
                        ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", upstreamPort))) : system.select(uri);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        try {
            String target = "http://video.example/v?a=1";
            // The target is URL-encoded so that its own query a=1 stays inside the url parameter
            // and is not read as a proxy parameter.
            String url = base + "/proxy?do=http&url=" + URLEncoder.encode(target, "UTF-8");
            HttpURLConnection get = open("GET", url);
            assertEquals(200, get.getResponseCode());
            // The echo body equals the target, so the request line the proxy sent carried the
            // absolute URL with its query.
            assertEquals(target, body(get));
            assertEquals("abc", get.getHeaderField("X-Seen"));
            // Relayed responses get an allow-all CORS header, for GET here and for HEAD below.
            assertEquals("*", get.getHeaderField("Access-Control-Allow-Origin"));
            assertTrue(get.getContentType().startsWith("text/x-test"));
            HttpURLConnection head = open("HEAD", url);
            assertEquals(200, head.getResponseCode());
            assertEquals("abc", head.getHeaderField("X-Seen"));
            assertEquals("*", head.getHeaderField("Access-Control-Allow-Origin"));
            // The relay log sits in app_flutter beside the files directory, and the HEAD request
            // must appear there with its status and path.
            File log = new File(controller.get().getFilesDir().getParentFile(), "app_flutter/t4_debug_logs.json");
            String lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(lines, lines.contains("\"method\":\"HEAD\"") && lines.contains("\"statusCode\":200") && lines.contains("/v?a=1"));
            String internal = "http://127.0.0.1:" + upstreamPort + "/v";
            // A loopback target is not relayed: a direct internal address gives 500 even though
            // the echo server listens there.
            assertEquals(500, open("GET", base + "/proxy?do=http&url=" + URLEncoder.encode(internal, "UTF-8")).getResponseCode());
        } finally {
            // Restores the JVM-wide selector even when an assertion fails.
            ProxySelector.setDefault(system);
        }
    }

    @Test
    public void jsGoesToTheFirstListeningPortFrom9979Or503() throws Exception {
        // Precondition: all 21 ports from 9979 to 9999 must be free, or the 503 case could not be
        // told apart from a real answer.
        for (int p = 9979; p < 10000; p++) {
            try (Socket s = new Socket("127.0.0.1", p)) {
                fail("port " + p + " is taken: can't tell 503 apart");
            } catch (ConnectException free) {
                // nothing listens there
            }
        }
        // With nothing listening in that range, do=js answers 503.
        HttpURLConnection none = open("GET", base + "/proxy?do=js&x=1");
        assertEquals(503, none.getResponseCode());
        // Math.random()*21 gives 0 to 20, so the echo server lands on one of 9979 to 9999 and the
        // proxy must find it wherever it is.
        startUpstream(9979 + (int) (Math.random() * 21));
        HttpURLConnection js = open("GET", base + "/proxy?do=js&x=1");
        assertEquals(200, js.getResponseCode());
        // The body shows that the proxy forwarded the path and query unchanged, including do=js
        // itself.
        assertEquals("/proxy?do=js&x=1", body(js));
        assertEquals("abc", js.getHeaderField("X-Seen"));
    }

    @Test
    public void danmakuRefreshActionReachesDart() throws Exception {
        HttpURLConnection c = open("GET", base + "/action?do=refresh&type=danmaku&path=danmaku/a.xml");
        assertEquals(200, c.getResponseCode());
        assertEquals("OK", body(c));
        // The native side must call danmakuRefresh on Dart, with the path from the query as its
        // arguments.
        assertEquals("danmaku/a.xml", dart.await("danmakuRefresh", 5000).arguments);
    }

    @Test
    public void dashVideoFollowsPythonRedirectWithRange() throws Exception {
        // A minimal Python spider whose localProxy answers 302 with the requested url as Location,
        // so the proxy has to follow the redirect.
        File spider = new File(controller.get().getCacheDir(), "dash_spider.py");
        Files.write(spider.toPath(), ("class Spider(object):\n    def localProxy(self, params):\n"
                + "        return [302, 'video/mp4', '', {'Location': params['url']}]\n").getBytes(StandardCharsets.UTF_8));
        Map<String, Object> load = new HashMap<>();
        load.put("apiUrl", spider.getPath());
        // loadPythonSpider must report success before the root path can hand video requests to
        // that spider.
        assertEquals(true, ((Map<?, ?>) dart.call(MAIN, "loadPythonSpider", load).value).get("success"));
        String target = "http://127.0.0.1:" + startUpstream(0).getListeningPort() + "/seg.m4s";
        // The root path with type=video goes to the loaded spider's localProxy, not to the /proxy
        // routes.
        HttpURLConnection c = open("GET", base + "/?type=video&url=" + URLEncoder.encode(target, "UTF-8"));
        c.setRequestProperty("Range", "bytes=0-9");
        // The 206 status and the echoed X-Range show that the Range header survived the redirect
        // to the upstream.
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes=0-9", c.getHeaderField("X-Range"));
        // The echo server saw no query string, hence the literal null after the question mark.
        assertEquals("/seg.m4s?null", body(c));
    }

    @Test
    public void unknownPathIs404AndHttpWithoutUrlIs400() throws Exception {
        assertEquals(404, open("GET", base + "/nothing").getResponseCode());
        // do=http without a url is rejected with 400 before any relay.
        assertEquals(400, open("GET", base + "/proxy?do=http").getResponseCode());
    }

    @Test
    public void exitStopsTheServer() throws Exception {
        // The port is read before exit so that the socket check below can target it.
        int port = (Integer) dart.call(MAIN, "getProxyPort", null).value;
        MethodChannel.Reply reply = dart.call(MAIN, "exit", null);
        assertEquals(true, reply.value);
        // onDestroy ends the process: keep the test JVM
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Driving pause, stop and destroy runs onDestroy, which does the cleanup before trying
            // to end the process.
            controller.pause().stop().destroy();
        } catch (SecurityException expected) {
            // exitProcess(0) after the cleanup
        } finally {
            // Removing the manager in finally restores normal exit for later tests, even if
            // destroy throws something else.
            System.setSecurityManager(null);
        }
        // After cleanup, getProxyPort answers -1, the value for no running server.
        assertEquals(-1, dart.call(MAIN, "getProxyPort", null).value);
        // A refused connection on the old port shows that the socket was actually closed.
        try (Socket s = new Socket("127.0.0.1", port)) {
            fail("port " + port + " still accepts connections");
        } catch (ConnectException refused) {
            // stopped
        }
    }
}
