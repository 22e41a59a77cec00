/*
 * Drives the media3-based player through its method channel and reads what it reports on the event
 * channel, using media generated once per run by ffmpeg. setUp registers decoders that skip real
 * decoding and starts a loopback HTTP server that records every request path and X-Token header
 * and answers Range requests. It then builds MainActivity, attaches DartSide, subscribes to the
 * event channel and creates the player platform view. Tests start playback with play(), issue
 * control calls, and poll recorded events with event() until one matches a predicate.
 */
package com.example.selrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.ViewGroup;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.ts.TsPayloadReader;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import com.example.selrenix.exoplayer.ExoPlayerManager;
import com.example.selrenix.exoplayer.ExoPlayerPlugin;
import com.example.selrenix.exoplayer.HdmvPgsReader;
import com.sun.net.httpserver.HttpServer;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformView;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The player over its channels, on media made by ffmpeg and served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayerPluginTest {
    static final String CH = "com.selrenix/exoplayer";
    static final String EV = "com.selrenix/exoplayer_events";
    /**
     * Folder of generated media, shared by all tests in the run once media() has filled it.
     */
    static File media;

    HttpServer server;
    String base;
    final List<String> requests = new CopyOnWriteArrayList<>();
    final Map<String, String> tokens = new HashMap<>();
    FlutterEngine engine;
    PlatformView view;
    ExoPlayerPlugin plugin;
    DartSide dart;

    /** The media: an MP4 (video with a white box, two audio tracks, a subtitle track), an MPEG-TS, an SRT. */
    static synchronized File media() throws Exception {
        // Synchronized and cached in a static field, so ffmpeg runs only on the first call in a
        // JVM.
        if (media == null) {
            File dir = Files.createTempDirectory("player").toFile();
            // in.srt is muxed into a.mp4 as its subtitle track; ext.srt stays a separate file
            // served for addExternalSubtitle.
            Files.writeString(new File(dir, "in.srt").toPath(), "1\n00:00:00,200 --> 00:00:02,500\nInner cue\n\n");
            Files.writeString(new File(dir, "ext.srt").toPath(), "1\n00:00:00,000 --> 00:00:05,000\nExternal cue\n\n");
            // 160x120 at 10 fps for 3 s, black with a white 40x60 box at (60,30), the shape the
            // occlusion test looks for.
            String video = "color=c=black:s=160x120:r=10:d=3,drawbox=x=60:y=30:w=40:h=60:color=white:t=fill";
            // a.mp4 gets one video track, two sine audio tracks tagged eng and jpn, and the
            // subtitle track tagged eng; the tests read these tags back as en and ja.
            ffmpeg(dir, "-f", "lavfi", "-i", video, "-f", "lavfi", "-i", "sine=f=440:d=3", "-f", "lavfi", "-i",
                "sine=f=880:d=3", "-i", "in.srt", "-map", "0:v", "-map", "1:a", "-map", "2:a", "-map", "3:s",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "32k",
                "-c:s", "mov_text", "-metadata:s:a:0", "language=eng", "-metadata:s:a:1", "language=jpn",
                "-metadata:s:s:0", "language=eng", "a.mp4");
            // live.ts holds one video and one audio track in an MPEG-TS container.
            ffmpeg(dir, "-f", "lavfi", "-i", video, "-f", "lavfi", "-i", "sine=d=3", "-c:v", "libx264",
                "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "32k", "-f", "mpegts", "live.ts");
            // The first video frame as PNG, fed to the occlusion test as a captured frame.
            ffmpeg(dir, "-i", "a.mp4", "-frames:v", "1", "frame.png");
            media = dir;
        }
        return media;
    }

    static void ffmpeg(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(List.of(args));
        // -y overwrites, -v error limits output to errors, and inheritIO shows them in the test
        // log; any nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
    }

    /** A decoder that decodes nothing, as media3's own Robolectric tests have: video passes through, audio is silence. */
    static void fakeDecoder(String name, MediaFormat format, ShadowMediaCodec.CodecConfig.Codec codec) {
        // Listing the codec in ShadowMediaCodecList lets media3 find a decoder for the format;
        // only formats with a width get a color format, so audio decoders list none.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setIsEncoder(false).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                .setColorFormats(format.containsKey(MediaFormat.KEY_WIDTH)
                    ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : null).build()).build());
        // The shadow codec uses 100000-byte buffers and runs the given function on each input
        // buffer.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, codec));
    }

    @Before
    public void setUp() throws Exception {
        File dir = media();
        // The video decoder copies each input buffer to output unchanged.
        fakeDecoder("fake.avc", MediaFormat.createVideoFormat("video/avc", 160, 120), (in, out) -> out.put(in));
        fakeDecoder("fake.aac", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), (in, out) -> {
            in.position(in.limit());
            out.put(new byte[2048]); // one AAC frame: 1024 mono 16-bit samples
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Paths drop their leading slash, so names match files in the media folder.
            String name = ex.getRequestURI().getPath().substring(1);
            requests.add(name);
            tokens.put(name, ex.getRequestHeaders().getFirst("X-Token"));
            // Any name starting with junk gets the bytes of in.srt whatever its suffix, and a
            // stream/ prefix is removed, so stream/live.ts serves live.ts.
            File f = new File(dir, name.startsWith("junk") ? "in.srt" : name.replace("stream/", ""));
            if (!f.isFile()) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            byte[] all = Files.readAllBytes(f.toPath());
            String range = ex.getRequestHeaders().getFirst("Range");
            // Only the start offset is read: bytes=500- and bytes=500-999 both give 500, and the
            // reply always runs to the end of the file.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            // The type comes from the suffix alone, so junk/page.html is labelled text/html and
            // junk/live.ts video/mp4, while both carry subtitle text.
            ex.getResponseHeaders().add("Content-Type", name.endsWith(".srt") ? "application/x-subrip" : name.endsWith(".html") ? "text/html" : "video/mp4");
            if (range != null) {
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
            }
            // 206 for a ranged request, 200 otherwise; the body length is what remains from the
            // offset.
            ex.sendResponseHeaders(range == null ? 200 : 206, all.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(all, from, all.length - from);
            } catch (java.io.IOException ignored) {
                // the player closed the connection early
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = activity.getFlutterEngine();
        plugin = (ExoPlayerPlugin) engine.getPlugins().get(ExoPlayerPlugin.class);
        dart = new DartSide(engine);
        // Opens the event stream, as Dart's listen would, before anything that emits events.
        dart.call(EV, "listen", null);
        // videoFitIndex 1 shows as RESIZE_MODE_FILL on the PlayerView, as the platform-view test
        // checks.
        view = engine.getPlatformViewsController().getRegistry().getFactory("com.selrenix/exoplayer_view")
            .create(activity, 1, Map.of("videoFitIndex", 1));
        // Setting it as the content view attaches the view to the activity window.
        activity.setContentView(view.getView());
    }

    @After
    public void tearDown() {
        // Disposes the player through the channel, as Dart would at the end.
        dart.call(CH, "dispose", null);
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> event(String name, Predicate<Map<String, Object>> test, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Polls every recorded event-channel map, oldest first, so an event received before the
        // call counts; tests clear dart.received when they need one that comes later.
        while (true) {
            for (DartSide.Received r : dart.received) {
                if (r.channel.equals(EV) && r.arguments instanceof Map) {
                    Map<String, Object> e = (Map<String, Object>) r.arguments;
                    if (name.equals(e.get("event")) && test.test(e)) {
                        return e;
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                // position events are left out of the failure message, since they are frequent and
                // would bury the others.
                throw new AssertionError("no " + name + " event; got " + dart.received.stream()
                    .filter(r -> !r.toString().contains("\"position\"")).collect(java.util.stream.Collectors.toList()));
            }
            DartSide.idle(10);
        }
    }

    Map<String, Object> event(String name) {
        return event(name, e -> true, 20_000);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> call(String method, Object args) {
        Object value = dart.call(CH, method, args).value;
        // Non-map replies such as true, or a null value, become null.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> tracks(String method) {
        return (List<Map<String, Object>>) dart.call(CH, method, null).value;
    }

    void play(String url) {
        // The X-Token header must reach the server, as the initialize test checks through tokens.
        call("initialize", Map.of("url", base + url, "headers", Map.of("X-Token", "t1"), "autoPlay", true));
        // Robolectric's SurfaceView holder has no Surface: hand the player one, as the window system would.
        ExoPlayerPlugin.getPlayerManager(plugin).setSurface(new Surface(new SurfaceTexture(0)));
        event("playbackState", e -> "ready".equals(e.get("state")), 20_000);
    }

    @Test
    public void initializeSendsHeadersAndReportsPlayback() {
        play("a.mp4");
        assertEquals("t1", tokens.get("a.mp4"));
        // A 1 ms limit still scans the history once, so this checks that buffering was reported
        // before ready.
        event("playbackState", e -> "buffering".equals(e.get("state")), 1);
        event("isPlaying", e -> Boolean.TRUE.equals(e.get("value")), 10_000);
        event("videoSize", e -> Integer.valueOf(160).equals(e.get("width")), 10_000);
        List<?> audio = (List<?>) event("tracksChanged").get("audioTracks");
        assertEquals(2, audio.size());
        event("position", e -> ((Number) e.get("position")).longValue() > 0, 10_000);
        Map<String, Object> state = call("getCurrentState", null);
        assertEquals(true, state.get("initialized"));
        // The 3 s media must report a duration within 200 ms of 3000.
        assertTrue(Math.abs(((Number) state.get("duration")).longValue() - 3000) < 200);
        assertTrue(((Number) state.get("position")).longValue() > 0);
    }

    @Test
    public void controlsChangeTheState() {
        play("a.mp4");
        call("pause", null);
        // Idles 100 ms so the pause reaches the player before its state is read.
        DartSide.idle(100);
        assertEquals(false, call("getCurrentState", null).get("isPlaying"));
        call("seekTo", Map.of("position", 2000));
        call("setPlaybackSpeed", Map.of("speed", 1.5));
        call("setVolume", Map.of("volume", 0.25));
        DartSide.idle(200);
        Map<String, Object> state = call("getCurrentState", null);
        // Seeking to 2000 leaves 100 ms of slack below the target.
        assertTrue(((Number) state.get("position")).longValue() >= 1900);
        // Speed and volume come back as Float, so they are compared with float literals.
        assertEquals(1.5f, state.get("playbackSpeed"));
        assertEquals(0.25f, state.get("volume"));
        call("play", null);
        event("isPlaying", e -> Boolean.TRUE.equals(e.get("value")), 10_000);
        event("completed");
        call("stop", null);
        event("playbackState", e -> "idle".equals(e.get("state")), 10_000);
        call("dispose", null);
        assertEquals(false, call("getCurrentState", null).get("initialized"));
    }

    @Test
    public void tracksSwitchAndVideoTurnsOff() {
        play("a.mp4");
        List<Map<String, Object>> audio = tracks("getAudioTracks");
        // The eng and jpn tags from ffmpeg come back as the two-letter codes en and ja.
        assertEquals("en", audio.get(0).get("language"));
        assertEquals("ja", audio.get(1).get("language"));
        assertEquals(1, tracks("getVideoTracks").size());
        assertEquals(2, tracks("getSubtitleTracks").size()); // "off" and the MP4's own track
        // Clearing the history makes the event() waits below see only events caused by the
        // switches.
        dart.received.clear();
        call("setAudioTrack", Map.of("index", 1));
        // Index 1 is the second audio track, the jpn one, and the event must show it selected.
        event("tracksChanged", e -> Boolean.TRUE.equals(((List<Map<String, Object>>) e.get("audioTracks")).get(1).get("selected")), 10_000);
        call("setSubtitleTrack", Map.of("index", 1));
        event("tracksChanged", e -> Boolean.TRUE.equals(((List<Map<String, Object>>) e.get("subtitleTracks")).get(1).get("selected")), 10_000);
        event("subtitle", e -> e.get("texts").toString().contains("Inner cue"), 10_000);
        // Index 0 is the off entry; turning video off must then yield one tracksChanged with video
        // unselected and off selected.
        call("setSubtitleTrack", Map.of("index", 0));
        call("setVideoEnabled", Map.of("enabled", false));
        event("tracksChanged", e -> Boolean.FALSE.equals(((List<Map<String, Object>>) e.get("videoTracks")).get(0).get("selected"))
            && Boolean.TRUE.equals(((List<Map<String, Object>>) e.get("subtitleTracks")).get(0).get("selected")), 10_000);
    }

    @Test
    public void tsPlaysAndFailuresFollowTheRetryRules() {
        play("stream/live.ts");
        // The stream/ path is served from live.ts, with the same headers forwarded.
        assertEquals("t1", tokens.get("stream/live.ts"));
        assertEquals(1, tracks("getAudioTracks").size());
        // gone.mp4 has no file behind it, so the server answers 404.
        call("initialize", Map.of("url", base + "gone.mp4", "headers", Map.of()));
        Map<String, Object> error = event("error", e -> true, 20_000);
        assertEquals(0, error.get("retryCount")); // an HTTP status error is not retried
        assertTrue(requests.contains("gone.mp4"));
        // Cleared so the next error event must come from this page.
        dart.received.clear();
        call("initialize", Map.of("url", base + "junk/page.html", "headers", Map.of()));
        // junk/page.html carries subtitle text under a text/html type, and the error message must
        // name that type.
        assertTrue(event("error", e -> true, 20_000).get("message").toString().contains("text/html"));
        dart.received.clear();
        // junk/live.ts delivers subtitle text labelled video/mp4, which fails to parse as media.
        call("initialize", Map.of("url", base + "junk/live.ts", "headers", Map.of()));
        try { // a parse error is retried three times: auto-detected, octet-stream, then HLS
            assertEquals(3, event("error", e -> true, 30_000).get("retryCount"));
        } catch (IllegalStateException e) { // media3-exoplayer-hls is not served here: the HLS retry can't load
            assertTrue(e.getMessage().contains("hls"));
        }
    }

    @Test
    public void pgsDisplaySetOverAlignedPacketsKeepsItsFirstTime() {
        // Records only the sample timestamps the reader emits; the other TrackOutput methods just
        // consume or ignore data.
        List<Long> times = new ArrayList<>();
        TrackOutput track = new TrackOutput() {
            public void format(Format format) { }

            public int sampleData(DataReader input, int length, boolean allowEndOfInput, int part) { return 0; }

            public void sampleData(ParsableByteArray data, int length, int part) { data.skipBytes(length); }

            public void sampleMetadata(long timeUs, int flags, int size, int offset, TrackOutput.CryptoData crypto) {
                times.add(timeUs);
            }
        };
        HdmvPgsReader reader = new HdmvPgsReader("eng", MimeTypes.VIDEO_MP2T);
        reader.createTracks(new ExtractorOutput() {
            public TrackOutput track(int id, int type) { return track; }

            public void endTracks() { }

            public void seekMap(SeekMap seekMap) { }
        }, new TsPayloadReader.TrackIdGenerator(0, 1));
        // The display set is split over two aligned packets with times 1000 and 2000; one sample
        // must be emitted, timed by the packet where the set began.
        reader.packetStarted(1_000, TsPayloadReader.FLAG_DATA_ALIGNMENT_INDICATOR);
        reader.consume(new ParsableByteArray(new byte[] {0x16, 0, 2, 1, 2})); // composition segment, set not ended
        reader.packetFinished(false);
        reader.packetStarted(2_000, TsPayloadReader.FLAG_DATA_ALIGNMENT_INDICATOR);
        reader.consume(new ParsableByteArray(new byte[] {(byte) 0x80, 0, 0})); // end segment
        reader.packetFinished(false);
        assertEquals(List.of(1_000L), times);
    }

    @Test
    public void platformViewHoldsAPlayerViewBoundToThePlayer() {
        play("a.mp4");
        // The platform view is a group whose first child is the PlayerView.
        PlayerView playerView = (PlayerView) ((ViewGroup) view.getView()).getChildAt(0);
        assertSame(ExoPlayerPlugin.getPlayerManager(plugin).getPlayer(), playerView.getPlayer());
        // Index 1, given at creation, shows as fill; index 2 switches to zoom.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.getResizeMode());
        call("setVideoFitMode", Map.of("index", 2));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView.getResizeMode());
        call("setSubtitleStyle", Map.of("fontSize", 1.5, "fontWeight", 7, "strokeWidth", 3, "paddingH", 24, "paddingB", 50, "bgOpacity", 0.5));
        // paddingH reaches the subtitle view as a left padding of the same number.
        assertEquals(24, playerView.getSubtitleView().getPaddingLeft());
        // Added after playback started, the external SRT must still produce its cue and appear as
        // a subtitle track with its language.
        call("addExternalSubtitle", Map.of("url", base + "ext.srt", "label", "外挂", "language", "zh"));
        event("subtitle", e -> e.get("texts").toString().contains("External cue"), 20_000);
        assertTrue(tracks("getSubtitleTracks").stream().anyMatch(t -> "zh".equals(t.get("language"))));
        view.dispose();
        // Disposing the platform view unbinds the player from the PlayerView.
        assertNull(playerView.getPlayer());
    }

    /**
     * Under Robolectric the capture loop samples nothing: the analysis SurfaceView's holder has no
     * Surface (ShadowSurfaceView's holder answers null), and nothing decodes video into one. So the test hands
     * the manager the frame that PixelCopy would, the video's own first frame (made by ffmpeg), at capture size.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @SuppressWarnings("unchecked")
    public void personOcclusionSendsRectsAroundTheFigure() throws Exception {
        play("a.mp4");
        call("setPersonOcclusionEnabled", Map.of("enabled", true));
        // Gives the enabled analysis time to start before a frame is injected by hand.
        DartSide.idle(2500);
        byte[] png = Files.readAllBytes(new File(media, "frame.png").toPath());
        Bitmap frame = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The analysis entry point is private, so it is reached by reflection.
        Method analyze = ExoPlayerManager.class.getDeclaredMethod("analyzePersonOcclusionBitmap", Bitmap.class);
        analyze.setAccessible(true);
        // Scaled to 192x144, the capture size; results are normalized, so this size does not
        // change the expected fractions.
        analyze.invoke(ExoPlayerPlugin.getPlayerManager(plugin), Bitmap.createScaledBitmap(frame, 192, 144, true));
        // Waits for an enabled event with at least one rectangle, skipping any empty ones sent
        // earlier.
        List<Map<String, Double>> rects = (List<Map<String, Double>>) event("personOcclusion",
            e -> Boolean.TRUE.equals(e.get("enabled")) && !((List<?>) e.get("rects")).isEmpty(), 10_000).get("rects");
        // the white box: x 60..100 of 160, y 30..90 of 120
        assertEquals(0.375, rects.stream().mapToDouble(m -> m.get("left")).min().getAsDouble(), 0.02);
        // Expected fractions over the union of all rectangles: left 60/160 = 0.375, right 100/160
        // = 0.625, top 30/120 = 0.25, bottom 90/120 = 0.75, each within 0.02.
        assertEquals(0.625, rects.stream().mapToDouble(m -> m.get("right")).max().getAsDouble(), 0.02);
        assertEquals(0.25, rects.stream().mapToDouble(m -> m.get("top")).min().getAsDouble(), 0.02);
        assertEquals(0.75, rects.stream().mapToDouble(m -> m.get("bottom")).max().getAsDouble(), 0.02);
        // Cleared so the disabled event, and anything after it, is new.
        dart.received.clear();
        call("setPersonOcclusionEnabled", Map.of("enabled", false));
        assertEquals(false, event("personOcclusion").get("enabled"));
        // After another 2500 ms no event may report enabled true, so disabling must stop the
        // analysis from sending more.
        DartSide.idle(2500);
        assertTrue(dart.received.stream().noneMatch(r -> r.toString().contains("\"enabled\": true")));
    }
}
