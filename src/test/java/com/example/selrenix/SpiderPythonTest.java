/*
 * Drives spider loading and the embedded Python runtime through the main channel and the
 * jar_loader channel, asserting each reply's kind and value. Spider JARs are built at test time:
 * spiderJar compiles JAR_SPIDER with the system Java compiler into a temporary folder and packs
 * the single class into a JAR, while pySpider writes PY_SPIDER to a file. ok and error wrap
 * DartSide.call and fail when the reply kind is not the expected one. prepareProxySpider yields a
 * proxy port that get queries over real HTTP, and tearDown stops ProxyHandler so later tests start
 * a new proxy.
 */
package com.example.selrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.channel.ProxyHandler;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Spiders and Python through the main channel: pythonCall, executeCode, testSpider, prepareProxySpider + /proxy, PythonTask. */
@RunWith(RobolectricTestRunner.class)
public class SpiderPythonTest {
    private static final String MAIN = "com.selrenix/main";
    /**
     * Source of a plain class with spider-shaped methods, compiled for each test. proxyLocal
     * returns a status, a type and a body, and swapping its jar: prefix tells two spiders apart.
     */
    private static final String JAR_SPIDER = "public class DemoSpider {\n"
            + "  String ext;\n"
            + "  public void init(Object context, String ext) { this.ext = ext; }\n"
            + "  public String homeContent(boolean filter) { return \"home:\" + filter + \":\" + ext; }\n"
            + "  public String categoryContent(String tid, String pg, boolean filter, java.util.HashMap<String, String> extend) {\n"
            + "    return tid + \"/\" + pg + \"/\" + filter + \"/\" + extend.get(\"type\"); }\n"
            + "  public Object[] proxyLocal(java.util.Map<String, String> p) { return new Object[]{200, \"text/plain\", \"jar:\" + p.get(\"x\")}; }\n"
            + "}\n";
    /**
     * A Python 2 spider whose methods each return a value built from their arguments, so every
     * callPythonSpider reply can be matched exactly.
     */
    private static final String PY_SPIDER = "class Spider(object):\n"
            + "    def init(self, ext): self.ext = ext\n"
            + "    def getName(self): return 'demo-' + self.ext\n"
            + "    def homeContent(self, filter): return {'class': [{'type_id': '1'}]}\n"
            + "    def homeVideoContent(self): return 'hot'\n"
            + "    def categoryContent(self, tid, pg, filter, extend): return 'cat:%s:%s:%s:%s' % (tid, pg, filter, extend['a'])\n"
            + "    def detailContent(self, ids): return 'detail:' + ids[0]\n"
            + "    def searchContent(self, key, quick, pg='1'): return 'search:%s:%s' % (key, pg)\n"
            + "    def playerContent(self, flag, id, vipFlags): return 'play:%s:%s' % (flag, id)\n"
            + "    def action(self, action, value=''): return action + '=' + value\n"
            + "    def localProxy(self, param): return [200, 'text/plain', 'py:' + param['x']]\n";

    /**
     * Each test gets a fresh folder, deleted afterwards, for its sources, class files and JARs.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private DartSide dart;

    @Before
    public void setUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterEngine());
    }

    @After
    public void tearDown() {
        ProxyHandler.Companion.stop();
    }

    private Object ok(String method, Object args) {
        MethodChannel.Reply reply = dart.call(MAIN, method, args);
        // The message carries the value and the error code, so a failing call shows why it failed.
        assertEquals(method + " " + reply.value + " " + reply.errorCode, "success", reply.kind);
        return reply.value;
    }

    private String error(String method, Object args) {
        MethodChannel.Reply reply = dart.call(MAIN, method, args);
        assertEquals("error", reply.kind);
        return reply.errorCode;
    }

    /**
     * Builds a map from alternating keys and values, so args("a", 1, "b", 2) gives {a=1, b=2}. An
     * odd count throws ArrayIndexOutOfBoundsException, and every key must be a String.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private File spiderJar() throws Exception {
        return spiderJar("jar:");
    }

    /** A spider JAR whose proxyLocal answers that prefix and the x parameter. */
    private File spiderJar(String proxyPrefix) throws Exception {
        File dir = tmp.newFolder();
        File src = new File(dir, "DemoSpider.java");
        // Replacing every jar: in the source changes only the proxyLocal prefix, because no other
        // part of JAR_SPIDER contains it.
        Files.write(src.toPath(), JAR_SPIDER.replace("jar:", proxyPrefix).getBytes(StandardCharsets.UTF_8));
        // This needs a JDK, since getSystemJavaCompiler returns null on a runtime without a
        // compiler; run returns 0 on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()));
        File jar = new File(dir, "spider.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // DemoSpider has no package, so its class sits at the JAR root.
            out.putNextEntry(new JarEntry("DemoSpider.class"));
            out.write(Files.readAllBytes(new File(dir, "DemoSpider.class").toPath()));
        }
        return jar;
    }

    private File pySpider() throws Exception {
        File file = tmp.newFile("spider.py");
        Files.write(file.toPath(), PY_SPIDER.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String get(int port, String query) throws Exception {
        // Only the /proxy path is queried; getInputStream throws for error codes, so a failing
        // route surfaces as an exception.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/proxy?" + query).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void pythonCallAnswersVersionOrUnknownFunction() {
        Map<?, ?> version = (Map<?, ?>) ok("pythonCall", args("function", "get_python_version"));
        // The embedded interpreter must report a 2.7 version.
        assertTrue(version.toString(), version.get("version_info").toString().startsWith("2.7"));
        assertEquals("UNKNOWN_FUNCTION", error("pythonCall", args("function", "nope")));
    }

    @Test
    public void executeCodeAnswersOutputOrError() {
        assertEquals("42", ((Map<?, ?>) ok("executeCode", args("code", "print(6*7)"))).get("textOutputOrError"));
        String failed = (String) ((Map<?, ?>) ok("executeCode", args("code", "print(1)\n1/0"))).get("textOutputOrError");
        // Output printed before the exception is kept, followed by the error text.
        assertTrue(failed, failed.startsWith("1\n") && failed.contains("ZeroDivisionError"));
        // Empty code is refused with INVALID_CODE instead of being run.
        assertEquals("INVALID_CODE", error("executeCode", args("code", "")));
    }

    @Test
    public void testSpiderRunsTheJarSpiderByPathOrBytes() throws Exception {
        File jar = spiderJar();
        Map<?, ?> byPath = (Map<?, ?>) ok("testSpider", args("jarPath", jar.getPath()));
        assertEquals("DemoSpider", byPath.get("apiClassName"));
        // init returns nothing in DemoSpider, which is reported as an empty string. The ext it
        // received is empty rather than null, hence home:true: with nothing after it.
        assertEquals("", byPath.get("init"));
        assertEquals("home:true:", byPath.get("homeContent"));
        // testSpider calls categoryContent with its own fixed arguments, and the spider echoes
        // them joined by slashes.
        assertEquals("FengMi/1/false/电影", byPath.get("categoryContent"));
        Map<?, ?> byData = (Map<?, ?>) ok("testSpider", args("jarData", Files.readAllBytes(jar.toPath())));
        // The same JAR gets the same jarKey whether it is handed over by path or by bytes.
        assertEquals(byPath.get("jarKey"), byData.get("jarKey"));
        assertEquals("FengMi/1/false/电影", byData.get("categoryContent"));
        Map<?, ?> notJar = (Map<?, ?>) ok("testSpider", args("jarPath", pySpider().getPath()));
        // A file that is not a JAR still gives a success reply, flagged with failed set to true.
        assertEquals(true, notJar.get("failed"));
    }

    @Test
    public void jarLoaderChannelLoadsAndCallsTheSpiderOrAnswersJarError() throws Exception {
        String channel = "com.selrenix/jar_loader";
        Map<?, ?> loaded = (Map<?, ?>) dart.call(channel, "loadJar", args("jarPath", spiderJar().getPath())).value;
        assertEquals("DemoSpider", loaded.get("apiClassName"));
        // Alternating keys and values for args; the args list holds categoryContent's parameters
        // in order, with the map as extend.
        Object[] call = {"jarKey", loaded.get("jarKey"), "method", "categoryContent", "args", Arrays.asList("t", 2, true, args("type", "x"))};
        assertEquals("t/2/true/x", dart.call(channel, "callSpider", args(call)).value);
        // Swapping in a jarKey that was never loaded makes callSpider answer JAR_ERROR.
        call[1] = "unknown";
        assertEquals("JAR_ERROR", dart.call(channel, "callSpider", args(call)).errorCode);
    }

    @Test
    public void prepareProxySpiderServesJarAndPythonProxies() throws Exception {
        try {
            Map<?, ?> site = (Map<?, ?>) ok("prepareProxySpider", args("jarPath", spiderJar().getPath()));
            assertEquals("DemoSpider", site.get("apiClassName"));
            // The jarKey is 32 characters long.
            assertEquals(32, site.get("jarKey").toString().length());
            int port = (Integer) site.get("port");
            // do=jar routes to the registered JAR spider's proxyLocal, which echoes x with its
            // prefix.
            assertEquals("jar:7", get(port, "do=jar&x=7"));
            // another spider tested and called does not move the proxy; registering it does
            File other = spiderJar("other:");
            Object otherKey = ((Map<?, ?>) ok("testSpider", args("jarPath", other.getPath()))).get("jarKey");
            Object[] call = {"jarKey", otherKey, "method", "homeContent", "args", Arrays.asList(true)};
            assertEquals("home:true:", dart.call("com.selrenix/jar_loader", "callSpider", args(call)).value);
            assertEquals("jar:7", get(port, "do=jar&x=7"));
            // Registering the other JAR moves the proxy to that JAR while keeping the same port.
            ok("prepareProxySpider", args("jarPath", other.getPath()));
            assertEquals("other:7", get(port, "do=jar&x=7"));
            assertEquals(true, ((Map<?, ?>) ok("loadPythonSpider", args("apiUrl", pySpider().getPath()))).get("success"));
            // do=py reaches the Python spider's localProxy on that same port.
            assertEquals("py:8", get(port, "do=py&x=8"));
        } finally {
            // Stopping here as well as in tearDown ends the proxy even when an assertion above
            // fails.
            ProxyHandler.Companion.stop();
        }
    }

    @Test
    public void pythonTaskLoadsAPythonSpiderAndCallsEachMethod() throws Exception {
        File spider = pySpider();
        // apiUrl spider.py is looked up against configDir and the site list, and the site's ext E
        // reaches init, which is why getName answers demo-E.
        String config = "{\"sites\": [{\"api\": \"spider.py\", \"ext\": \"E\"}]}";
        assertEquals(true, ((Map<?, ?>) ok("loadPythonSpider",
                args("apiUrl", "spider.py", "configJson", config, "configDir", spider.getParent()))).get("success"));
        // A missing file still gives a success reply, with success set to false.
        assertEquals(false, ((Map<?, ?>) ok("loadPythonSpider", args("apiUrl", "missing.py"))).get("success"));
        String[][] calls = {
                {"getName", "demo-E"}, {"homeContent", "{\"class\": [{\"type_id\": \"1\"}]}"},
                {"categoryContent", "cat:5:2:True:b"}, {"detailContent", "detail:d1"}, {"playerContent", "play:f:v"},
                {"searchContent", "search:k:1"}, {"homeVideoContent", "hot"}, {"action", "go=now"}};
        for (String[] c : calls) {
            // One argument map serves every method, and categoryContent gets tid, pg, filter and
            // extend added to it.
            Map<String, Object> a = args("ids", "d1", "flag", "f", "videoId", "v", "key", "k", "action", "go", "value", "now");
            if (c[0].equals("categoryContent")) {
                a.putAll(args("tid", "5", "pg", "2", "filter", true, "extend", args("a", "b")));
            }
            Map<?, ?> reply = (Map<?, ?>) ok("callPythonSpider", args("method", c[0], "apiUrl", "spider.py", "args", a));
            // homeContent's dict comes back serialized as JSON, and the boolean filter shows as
            // Python's True.
            assertEquals(c[0] + " " + reply, c[1], reply.get("data"));
        }
        // With code instead of apiUrl, the spider runs from source without a site config, so ext
        // is empty and getName answers demo-.
        String code = ((Map<?, ?>) ok("callPythonSpider", args("method", "getName", "code", PY_SPIDER))).get("data").toString();
        assertEquals("demo-", code);
        String extSpider = PY_SPIDER.replace("return 'hot'", "return self.ext"); // a map as extend reaches init as JSON
        Map<?, ?> mapExtend = (Map<?, ?>) ok("callPythonSpider", args("method", "homeVideoContent", "code", extSpider,
                "args", args("extend", args("k", "v"))));
        assertEquals("{\"k\":\"v\"}", mapExtend.get("data"));
        // A call with neither apiUrl nor code is refused with INVALID_INPUT.
        assertEquals("INVALID_INPUT", error("callPythonSpider", args("method", "getName")));
        // A method name the spider call does not accept answers UNKNOWN_METHOD.
        assertEquals("UNKNOWN_METHOD", error("callPythonSpider", args("method", "nope", "apiUrl", "spider.py")));
    }
}
