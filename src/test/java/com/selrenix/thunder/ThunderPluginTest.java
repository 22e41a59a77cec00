/*
 * Calls MainActivity's "com.selrenix/thunder" method channel through DartSide, the way Dart code
 * would, with the system property xunlei.network pointing at a per-test temporary folder whose
 * files the tests arrange. setUp writes a two-file torrent's contents and its bencoded form into
 * show.torrent. It then derives the magnet link from the SHA-1 of the bencoded info dictionary.
 * The tests check parsing, 30-second timeouts measured on Robolectric's clock, serving over a
 * loopback HTTP URL, and shutdown. tearDown calls release before clearing the property.
 */
package com.selrenix.thunder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import com.example.selrenix.DartSide;
import com.example.selrenix.MainActivity;
import io.flutter.plugin.common.MethodChannel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's thunder channel as Dart calls it; the Xunlei stand-in's network is a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class ThunderPluginTest {
    private static final String CHANNEL = "com.selrenix/thunder";
    /**
     * The rule gives each test a fresh folder and deletes it after the test.
     */
    @Rule public TemporaryFolder net = new TemporaryFolder();
    private DartSide dart;
    private byte[] movie;
    private String magnet;

    @Before
    public void setUp() throws Exception {
        // The property is set before the activity is built, and it is cleared only in tearDown,
        // after release.
        System.setProperty("xunlei.network", net.getRoot().getPath());
        // setup() runs the activity through create, start and resume, so its Flutter engine exists
        // for DartSide to wrap.
        dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine());
        // torrent "show": notes.txt (index 0) and movie.mp4 (index 1), its content beside it
        movie = new byte[2048];
        Arrays.fill(movie, (byte) 7);
        File show = net.newFolder("show");
        Files.write(new File(show, "notes.txt").toPath(), new byte[300]);
        Files.write(new File(show, "movie.mp4").toPath(), movie);
        // A TreeMap keeps the keys sorted, which bencoding requires. encode writes map entries in
        // iteration order, so an unsorted map would change the bytes and therefore the info hash.
        Map<String, Object> info = new TreeMap<>();
        info.put("name", "show");
        info.put("piece length", 16384);
        info.put("pieces", "");
        info.put("files", List.of(file(300, "notes.txt"), file(2048, "movie.mp4")));
        // Map.of has no defined order, so its entries are copied into a TreeMap.
        Map<String, Object> torrent = new TreeMap<>(Map.of("announce", "udp://tracker.invalid:80", "info", info));
        Files.write(new File(net.getRoot(), "show.torrent").toPath(), bencode(torrent));
        StringBuilder hash = new StringBuilder();
        // The info hash is the SHA-1 of the bencoded info dictionary: 20 bytes written as 40 hex
        // characters.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bencode(info))) {
            // For a Byte, %x formats negative values as unsigned, so (byte) -1 gives "ff".
            hash.append(String.format("%02x", b));
        }
        magnet = "magnet:?xt=urn:btih:" + hash + "&dn=show";
    }

    @After
    public void tearDown() {
        // Runs after every test and stops whatever getPlayUrl started.
        dart.call(CHANNEL, "release", null);
        System.clearProperty("xunlei.network");
    }

    @Test
    public void isSupportedIsFalseWithoutTheNativeLibrary() {
        // No native library is loaded in the Robolectric JVM, so the test expects false.
        assertEquals(Boolean.FALSE, dart.call(CHANNEL, "isSupported", null).value);
    }

    @Test
    public void parseMagnetListsTheTorrentsMedia() {
        MethodChannel.Reply reply = dart.call(CHANNEL, "parseMagnet", Map.of("url", magnet));
        // Only movie.mp4 is expected; notes.txt at index 0 is left out. 2048 / 1024 gives "2.00
        // KB". size must be a Long and index an Integer, because map equality compares the boxed
        // values.
        Map<String, Object> movieInfo = new HashMap<>(Map.of("name", "movie.mp4", "size", 2048L, "index", 1,
                "ext", "mp4", "sizeText", "2.00 KB"));
        assertEquals("success", reply.kind);
        assertEquals(List.of(movieInfo), reply.value);
    }

    @Test
    public void parseAndPlayFailAfterTheirTimeoutWhenNoPeerHasTheTorrentOrFile() {
        // Robolectric's SystemClock.sleep moves the virtual clock, so the plugin's 30 s wait passes at once
        long start = SystemClock.uptimeMillis();
        // "ab" repeated 20 times gives a well-formed 40-character hash that matches no torrent in
        // the folder.
        MethodChannel.Reply reply = dart.call(CHANNEL, "parseMagnet",
                Map.of("url", "magnet:?xt=urn:btih:" + "ab".repeat(20)));
        assertEquals("PARSE_ERROR", reply.errorCode);
        // At least 30,000 ms of virtual time must have passed, which shows the failure came from
        // the timeout.
        assertTrue(SystemClock.uptimeMillis() - start >= 30_000);
        // An empty url fails with INVALID_URL, and no wait is asserted for it.
        assertEquals("INVALID_URL", dart.call(CHANNEL, "parseMagnet", Map.of("url", "")).errorCode);
        // the torrent is known but no peer has the movie: its task waits, then play fails and stopTask is served
        assertTrue(new File(net.getRoot(), "show/movie.mp4").delete());
        String direct = "magnet://" + new File(net.getRoot(), "show.torrent").getPath() + "?name=movie.mp4&index=1";
        for (String url : List.of(magnet, direct)) {
            start = SystemClock.uptimeMillis();
            // Both the magnet link and the direct link must wait out the timeout and then fail.
            assertEquals("PLAY_ERROR", dart.call(CHANNEL, "getPlayUrl", Map.of("url", url, "index", 1)).errorCode);
            assertTrue(SystemClock.uptimeMillis() - start >= 30_000);
        }
        // stopTask still answers TRUE after a failed play.
        assertEquals(Boolean.TRUE, dart.call(CHANNEL, "stopTask", null).value);
    }

    @Test
    public void getPlayUrlServesTheFileUntilStopTaskOrRelease() throws Exception {
        String url = (String) dart.call(CHANNEL, "getPlayUrl", Map.of("url", magnet, "index", 1)).value;
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        assertArrayEquals(movie, get(url));
        assertEquals(Boolean.TRUE, dart.call(CHANNEL, "stopTask", null).value);
        // After stopTask the server still answers, but with 404 for the old URL.
        assertEquals(404, status(url));

        url = (String) dart.call(CHANNEL, "getPlayUrl", Map.of("url", magnet, "index", 1)).value;
        assertArrayEquals(movie, get(url));
        assertEquals(Boolean.TRUE, dart.call(CHANNEL, "release", null).value);
        // After release nothing listens any more, so the connection fails and status gives -1.
        assertEquals(-1, status(url));
    }

    @Test
    public void getPlayUrlOfAnFtpLinkGoesThroughP2P() throws Exception {
        File films = net.newFolder("films");
        Files.write(new File(films, "clip.mp4").toPath(), movie);
        // The ftp path films/clip.mp4 matches the folder and file just written under the network
        // root, and no index is passed.
        String url = (String) dart.call(CHANNEL, "getPlayUrl", Map.of("url", "ftp://peers.invalid:2121/films/clip.mp4")).value;
        // The served URL's path ends with the file's own name.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/clip\\.mp4"));
        assertArrayEquals(movie, get(url));
        // The result of stopTask is not checked here; only the 404 afterwards is.
        dart.call(CHANNEL, "stopTask", null);
        assertEquals(404, status(url));
    }

    @Test
    public void getPlayUrlOtherLinkForms() throws Exception {
        // magnet://<torrent>?name=&index= needs its index; ed2k is answered at once; an unknown scheme fails
        File torrent = new File(net.getRoot(), "show.torrent");
        String direct = "magnet://" + torrent.getPath() + "?name=movie.mp4";
        // Without an index the direct form fails with PLAY_ERROR, and no timing is asserted.
        assertEquals("PLAY_ERROR", dart.call(CHANNEL, "getPlayUrl", Map.of("url", direct)).errorCode);
        Files.write(new File(net.getRoot(), "talk.mkv").toPath(), movie);
        // The link gives the name talk.mkv and size 2048, which match the file written at the
        // root.
        String ed2k = (String) dart.call(CHANNEL, "getPlayUrl", Map.of("url", "ed2k://|file|talk.mkv|2048|"
                + "31d6cfe0d16ae931b73c59d7e0c089c0|/")).value;
        assertArrayEquals(movie, get(ed2k));
        assertEquals("PLAY_ERROR", dart.call(CHANNEL, "getPlayUrl", Map.of("url", "gopher://x/y")).errorCode);
        // A method the channel doesn't know gets a notImplemented reply.
        assertEquals("notImplemented", dart.call(CHANNEL, "nope", null).kind);
    }

    private static Map<String, Object> file(int length, String name) {
        // The TreeMap puts "length" before "path", as bencoding's sorted keys require.
        return new TreeMap<>(Map.of("length", length, "path", List.of(name)));
    }

    private static byte[] bencode(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encode(value, out);
        return out.toByteArray();
    }

    private static void encode(Object value, ByteArrayOutputStream out) {
        // Only Integer is encoded as a number. Any other value that is not a String or a List is
        // cast to Map.
        if (value instanceof Integer) {
            out.writeBytes(("i" + value + "e").getBytes(StandardCharsets.US_ASCII));
        } else if (value instanceof String) {
            // The length prefix counts UTF-8 bytes, not characters: "é" is written as "2:"
            // followed by two bytes.
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.writeBytes((bytes.length + ":").getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(bytes);
        } else if (value instanceof List) {
            out.write('l');
            ((List<?>) value).forEach(v -> encode(v, out));
            out.write('e');
        } else {
            // Entries are written in the map's iteration order, so callers pass sorted maps.
            out.write('d');
            ((Map<?, ?>) value).forEach((k, v) -> {
                encode(k, out);
                encode(v, out);
            });
            out.write('e');
        }
    }

    private static byte[] get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static int status(String url) {
        try {
            // getResponseCode returns 404 rather than throwing. Only a failed connection reaches
            // the catch.
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }
}
