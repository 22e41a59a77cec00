/*
 * Exercises the PHP channel against a loopback HTTP server and the host's /usr/bin/php. The
 * install tests serve a generated tar.gz from the served map and read the onInstallProgress
 * percentages DartSide recorded. The other tests either leave PHP absent or copy the host binary
 * into the app's files directory with placePhp. They then query version, extensions, code
 * execution and a two-instance built-in server. ok() requires a success reply for every call, so
 * failures surface as values such as false or null.
 */
package app.jarplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.selrenix.DartSide;
import com.example.selrenix.MainActivity;
import com.sun.net.httpserver.HttpServer;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PHP plugin (registered by MainActivity) on channel com.selrenix/php, with Debian's php standing in for the downloaded build. */
@RunWith(RobolectricTestRunner.class)
public class PhpPluginTest {
    private static final String CH = "com.selrenix/php";
    /**
     * Read to build the install archive, copied by placePhp, and run directly by runPhp to get the
     * version the plugin should report.
     */
    private static final Path PHP = Paths.get("/usr/bin/php");
    private FlutterEngine engine;
    private DartSide dart;
    private HttpServer server;
    /**
     * Maps a request path to its response body; a path with no entry gets a 404 with no body.
     */
    private final Map<String, byte[]> served = new HashMap<>();

    @Before
    public void setUp() throws IOException {
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
        dart = new DartSide(engine);
        // Port 0 lets the system pick a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = served.get(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        engine.destroy();
        server.stop(0);
    }

    /**
     * Waits up to 60 seconds, since installPhp downloads and unpacks more than 31 MiB and other
     * calls start PHP processes; the reply kind must be success, not an error.
     */
    private Object ok(String method, Object args) {
        MethodChannel.Reply reply = dart.call(CH, method, args, 60_000);
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }

    private Object install(String url) {
        Map<String, Object> args = new HashMap<>();
        args.put("downloadUrl", url);
        return ok("installPhp", args);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A tar.gz holding bin/php (Debian's) and padding up to the plugin's 30 MiB minimum, stored uncompressed. */
    private static byte[] phpArchive() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes) {
            { def.setLevel(Deflater.NO_COMPRESSION); }
        })) {
            byte[] php = Files.readAllBytes(PHP);
            TarArchiveEntry entry = new TarArchiveEntry("bin/php");
            // Octal 0755 keeps bin/php executable once unpacked.
            entry.setMode(0755);
            entry.setSize(php.length);
            tar.putArchiveEntry(entry);
            tar.write(php);
            tar.closeArchiveEntry();
            entry = new TarArchiveEntry("share/padding");
            // 31 << 20 is 32505856 bytes, 31 MiB of zeros.
            entry.setSize(31 << 20);
            tar.putArchiveEntry(entry);
            tar.write(new byte[31 << 20]);
            tar.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }

    /** What installPhp leaves: the php binary at <filesDir>/php/php. */
    private void placePhp() throws IOException {
        File php = new File(RuntimeEnvironment.getApplication().getFilesDir(), "php/php");
        // Creates the php folder first, since Files.copy does not create parent folders.
        php.getParentFile().mkdirs();
        Files.copy(PHP, php.toPath());
        php.setExecutable(true);
    }

    @Test
    public void installPhpFromLoopbackMakesItInstalledAndReportsProgress() throws IOException {
        served.put("/php.tar.gz", phpArchive());
        assertEquals(false, ok("isInstalled", null));
        assertEquals(true, install(url("/php.tar.gz")));
        assertEquals(true, ok("isInstalled", null));
        List<Object> progress = progress();
        assertEquals(5, progress.get(0));
        assertTrue(progress.toString(), progress.contains(70) && progress.contains(85) && progress.contains(90));
        assertEquals(100, progress.get(progress.size() - 1));
    }

    private List<Object> progress() {
        List<Object> values = new ArrayList<>();
        for (DartSide.Received r : dart.received) {
            if (r.channel.equals(CH) && r.method.equals("onInstallProgress")) {
                values.add(r.arguments);
            }
        }
        return values;
    }

    @Test
    public void installFailsOnNonHttpUrlAndOnTruncatedArchive() throws IOException {
        File local = File.createTempFile("php", ".tar.gz");
        // The temp file exists, so the refusal rests on the file: scheme rather than on a missing
        // file.
        assertEquals(false, install(local.toURI().toString()));
        served.put("/small.tar.gz", new byte[4096]);
        // 4096 zero bytes download fine over HTTP but fall far short of the size minimum and are
        // not gzip data.
        assertEquals(false, install(url("/small.tar.gz")));
        assertEquals(false, ok("isInstalled", null));
        // Both failures end at 0: the file: URL reports 5 then 0, and the small download reports
        // 5, reaches 70, then 0.
        assertEquals(List.of(5, 0, 5, 70, 0), progress());
    }

    @Test
    public void beforeInstallQueriesAnswerNothingAndCodeSaysNotInstalled() {
        assertNull(ok("getVersion", null));
        assertEquals(List.of(), ok("getExtensions", null));
        Map<String, Object> args = new HashMap<>();
        args.put("code", "echo 6*7;");
        // With no binary, executeCode still replies with success and puts the not-installed
        // message in textOutputOrError rather than sending an error reply.
        assertEquals(Map.of("textOutputOrError", "Error: PHP 未安装"), ok("executeCode", args));
    }

    @Test
    public void versionExtensionsAndCode() throws IOException {
        placePhp();
        String version = (String) ok("getVersion", null);
        // runPhp asks the same binary for PHP_VERSION, so the check holds for whatever php the
        // host has.
        assertTrue(version, version.startsWith("PHP " + runPhp("echo PHP_VERSION;")));
        List<?> extensions = (List<?>) ok("getExtensions", null);
        assertTrue(extensions.toString(), extensions.contains("Core") && extensions.contains("date"));
        // The extension list must drop blank lines and the section header, keeping only module
        // names.
        assertFalse(extensions.toString(), extensions.contains("") || extensions.contains("[PHP Modules]"));
        Map<String, Object> args = new HashMap<>();
        args.put("code", "echo 6*7;");
        assertEquals(Map.of("textOutputOrError", "42"), ok("executeCode", args));
        args.put("code", "fwrite(STDERR, str_repeat('e', 100000)); echo 'done';"); // more errors than a pipe holds
        String both = (String) ((Map<?, ?>) ok("executeCode", args)).get("textOutputOrError");
        // Stdout and stderr are joined without separators: 100000 e characters plus done makes
        // 100004. If the plugin drained one stream to its end before the other, php would block on
        // the full stderr pipe and the call would time out.
        assertTrue(both.length() == 100004 && both.contains("done"));
    }

    @Test
    public void foldersAndDefaultUrl() {
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        assertEquals(new File(filesDir, "php").getAbsolutePath(), ok("getPhpDir", null));
        // The scripts folder is a directory by the time its path is returned, even with no PHP
        // installed.
        assertTrue(new File((String) ok("getScriptsDir", null)).isDirectory());
        assertTrue(((String) ok("getDefaultDownloadUrl", null)).matches("https://.*/php-android-arm64\\.tar\\.gz"));
    }

    @Test
    public void serverClusterServesEachPortAndStops() throws Exception {
        placePhp();
        File root = Files.createTempDirectory("docroot").toFile();
        Files.writeString(new File(root, "index.php").toPath(), "<?php echo 'port ', $_SERVER['SERVER_PORT'];");
        // Two instances take consecutive ports, so both port and port + 1 must be free.
        int port = freePortPair();
        Map<String, Object> args = new HashMap<>();
        args.put("port", port);
        args.put("instances", 2);
        args.put("documentRoot", root.getAbsolutePath());
        assertEquals(true, ok("startServer", args));
        for (int p = port; p <= port + 1; p++) {
            // Each instance runs the same index.php, which prints the port it was reached on, so a
            // reply of port p shows that instance p answered.
            try (InputStream in = new URL("http://127.0.0.1:" + p + "/").openStream()) {
                assertEquals("port " + p, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(true, ok("isServerRunning", null));
        assertEquals(port, ok("getServerPort", null));
        assertEquals(true, ok("stopServer", null));
        assertEquals(false, ok("isServerRunning", null));
        for (int p = port; p <= port + 1; p++) {
            assertTrue("port " + p + " still open", refuses(p));
        }
    }

    private static String runPhp(String code) throws IOException {
        return new String(new ProcessBuilder(PHP.toString(), "-r", code).start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Asks the system for a free port, releases it, then tries to bind the next one; if that is
     * taken it starts over with a new pair. The second socket closes on return, leaving both ports
     * free.
     */
    private static int freePortPair() throws IOException {
        while (true) {
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            try (ServerSocket s = new ServerSocket(port + 1)) {
                return port;
            } catch (IOException taken) {
                // try another pair
            }
        }
    }

    /**
     * Polls for about two seconds, 100 tries 20 ms apart. A refused connection returns true, while
     * a connection that opens or any other I/O error means wait and try again. It returns false if
     * the port never refuses.
     */
    private static boolean refuses(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                Thread.sleep(20);
            } catch (ConnectException refused) {
                return true;
            } catch (IOException other) {
                Thread.sleep(20);
            }
        }
        return false;
    }
}
