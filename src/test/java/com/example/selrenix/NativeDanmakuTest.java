/*
 * Plays a short H.264 clip made by ffmpeg through the player plugin of a real MainActivity engine.
 * Pixel colours in drawn frames then show which danmaku items the native overlay displays. setUp
 * builds the player's platform view, lays it out at 640×360, applies a base config and initializes
 * the player paused. Each test then loads a batch or live items over the channel, plays or seeks,
 * and calls draw. draw first drains the loader and render handlers, so queued work lands before
 * the frame is captured.
 */
package com.example.selrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ui.danmaku.DanmakuOverlayTest.count;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import com.example.selrenix.exoplayer.ExoPlayerPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The danmaku overlay of the player's view, driven over the player channel of MainActivity's engine, with a file playing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeDanmakuTest {
    static final String CH = "com.selrenix/exoplayer";
    /**
     * Size of the laid-out player view; the region checks below use quarters and halves of it.
     */
    static final int W = 640, H = 360;
    /**
     * Each item colour is fully opaque and distinct, so count can attribute pixels to one item.
     */
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00, MAGENTA = 0xFFFF00FF;

    FlutterEngine engine;
    DartSide dart;
    View host;

    @Before
    public void setUp() throws Exception {
        File file = File.createTempFile("danmaku", ".mp4");
        file.deleteOnExit();
        // Makes a 3 s, 10 fps, 160×120 black clip. ffmpeg must be on the PATH, and a non-zero exit
        // fails the setup.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=black:s=160x120:r=10:d=3",
            "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", file.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        // A decoder that passes samples through, as media3's own Robolectric tests do: the player runs, nothing decodes.
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 160, 120);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc").setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                .setIsEncoder(false).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        ShadowMediaCodec.addDecoder("fake.avc", new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = activity.getFlutterEngine();
        dart = new DartSide(engine);
        // What Dart's view embedding does for the player's view type; drawn below by hand.
        ViewGroup view = (ViewGroup) engine.getPlatformViewsController().getRegistry().getFactory(ExoPlayerPlugin.VIEW_TYPE)
            .create(activity, 1, Map.of()).getView();
        view.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, W, H);
        // Child 1 of the player view is used as the danmaku host; draw casts it to
        // NativeDanmakuHost.
        host = view.getChildAt(1);
        // The base config is applied before the player is initialized.
        config(Map.of());
        call("initialize", Map.of("url", file.toURI().toString(), "autoPlay", false));
        // Idles 500 ms so the player can prepare before a test begins.
        DartSide.idle(500);
    }

    @After
    public void tearDown() {
        // Releases the player after each test; the reply is not checked.
        call("dispose", null);
    }

    /**
     * The reply kind is not checked, so a failed call shows up only through later assertions.
     */
    Object call(String method, Object args) {
        return dart.call(CH, method, args).value;
    }

    /** Items stay 1 s; text 28 px; extra keys on top. */
    void config(Map<String, Object> extra) {
        // Extra keys overwrite base ones; e.g. config(Map.of("hideTop", true)) keeps 28 px text
        // and 1 s durations and adds hideTop.
        Map<String, Object> c = new HashMap<>(Map.of("enabled", true, "fontSizePx", 28, "durationMs", 1000,
            "staticDurationMs", 1000, "strokeWidthPx", 2));
        c.putAll(extra);
        call("setNativeDanmakuConfig", c);
    }

    static Map<String, Object> bucket(long timeMs, Object... items) {
        return Map.of("timeMs", timeMs, "items", List.of(items));
    }

    /**
     * In these tests, mode 5 items are looked for in the top quarter and mode 4 items in the
     * bottom quarter.
     */
    static Map<String, Object> item(String text, int mode, int color) {
        return Map.of("content", text, "mode", mode, "color", color);
    }

    /** Plays until the player's position reaches ms (the danmaku clock moves with it). */
    void playTo(long ms) {
        // Polls the position every 10 ms and fails after 20 s of wall time. Playback continues
        // afterwards, so the position may pass ms.
        call("play", null);
        long end = System.currentTimeMillis() + 20_000;
        while (((Number) ((Map<?, ?>) call("getCurrentState", null)).get("position")).longValue() < ms) {
            assertTrue("position stuck", System.currentTimeMillis() < end);
            DartSide.idle(10);
        }
    }

    Bitmap draw() {
        // A loaded batch is sorted on the manager's loader thread, which hands it to the main thread.
        finishQueued(loaderHandler());
        DartSide.idle(50);
        // Items are measured on the view's render thread: let it finish what is queued.
        finishQueued(((com.example.selrenix.exoplayer.NativeDanmakuHost) host).getDanmakuView().renderHandler);
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        host.draw(new Canvas(bmp));
        return bmp;
    }

    /**
     * Posts a marker and waits up to 5 s for it. A Handler runs posts in order, so once the marker
     * runs, everything queued before it has run. A null handler is skipped.
     */
    static void finishQueued(android.os.Handler handler) {
        if (handler != null) {
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            handler.post(done::countDown);
            try {
                assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Reaches the scheduler by reflection on the private nativeDanmakuController field of the
     * plugin's player manager; a renamed field turns into an AssertionError.
     */
    android.os.Handler loaderHandler() {
        try {
            Object manager = ExoPlayerPlugin.getPlayerManager((ExoPlayerPlugin) engine.getPlugins().get(ExoPlayerPlugin.class));
            java.lang.reflect.Field controller = manager.getClass().getDeclaredField("nativeDanmakuController");
            controller.setAccessible(true);
            return ((ui.danmaku.DanmakuScheduler) controller.get(manager)).updateHandler;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Between begin and end, two appends form one batch: red scrolling at 600 ms, green top and
     * blue bottom at 700 ms, yellow top at 2200 ms. With 1 s durations, the first three are on
     * screen at 900 ms and yellow is not; yellow shows at 2300 ms.
     */
    void loadBatch() {
        call("beginNativeDanmakuBatch", null);
        call("appendNativeDanmakuBuckets", Map.of("buckets", List.of(bucket(600, item("scroll", 1, RED)),
            bucket(700, item("top", 5, GREEN), item("bottom", 4, BLUE)))));
        call("appendNativeDanmakuBuckets", Map.of("buckets", List.of(bucket(2200, item("later", 5, YELLOW)))));
        call("endNativeDanmakuBatch", null);
    }

    @Test
    public void batchIsDrawnAsThePositionPassesAndLiveItemsJoin() throws Exception {
        loadBatch();
        playTo(300);
        // At 300 ms no item has started, so neither red nor green appears.
        assertEquals(0, count(draw(), RED) + count(draw(), GREEN));
        playTo(900);
        // A live item sent now joins the batch items in the same frame.
        call("sendNativeDanmaku", item("live", 7, MAGENTA));
        Bitmap bmp = draw();
        // Saves the frame as a PNG at a fixed path; the assertions read the bitmap, not the file.
        try (FileOutputStream out = new FileOutputStream("/tmp/native-danmaku.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(count(bmp, RED, W / 4, 0, W, H / 4) > 0);
        assertTrue(count(bmp, GREEN, W / 4, 0, 3 * W / 4, H / 4) > 0);
        assertTrue(count(bmp, BLUE, W / 4, 3 * H / 4, 3 * W / 4, H) > 0);
        assertTrue(count(bmp, MAGENTA, W / 4, H / 4, 3 * W / 4, 3 * H / 4) > 0);
        assertEquals(0, count(bmp, YELLOW));
    }

    @Test
    public void seekMovesThePicturePauseHoldsItAndClearingDataEmptiesIt() {
        loadBatch();
        playTo(2300);
        assertTrue(count(draw(), YELLOW) > 0);
        // Seeking back to 800 ms rebuilds the picture: green (700 ms) is back and yellow (2200 ms)
        // is gone. While paused, a frame drawn after 300 ms more idling is identical.
        call("seekTo", Map.of("position", 800));
        call("pause", null);
        Bitmap paused = draw();
        assertTrue(count(paused, GREEN) > 0);
        assertEquals(0, count(paused, YELLOW));
        DartSide.idle(300);
        assertTrue(paused.sameAs(draw()));
        // Dropping the loaded data means that even a seek to 900 ms, where green was shown, brings
        // nothing back.
        call("clearNativeDanmakuData", null);
        assertEquals(0, count(draw(), GREEN));
        call("seekTo", Map.of("position", 900));
        assertEquals(0, count(draw(), GREEN));
    }

    @Test
    public void clearScreenReloadsAndHiddenModesStayOff() {
        config(Map.of("portraitMode", true)); // mode 1 turns into reverse scrolling: from the left
        loadBatch();
        playTo(900);
        call("pause", null);
        // After clearing the screen while paused, green and red are drawn again, so the items for
        // the current position return. Red sits in the left half because reverse scrolling starts
        // from the left.
        call("clearNativeDanmakuScreen", null);
        Bitmap shown = draw();
        assertTrue(count(shown, GREEN) > 0);
        assertTrue(count(shown, RED, 0, 0, W / 2, H / 4) > 0);
        assertEquals(0, count(shown, RED, W / 2, 0, W, H));
        // hideTop removes the mode 5 green item while the bottom blue one stays.
        config(Map.of("hideTop", true));
        Bitmap bmp = draw();
        assertEquals(0, count(bmp, GREEN));
        assertTrue(count(bmp, BLUE) > 0);
    }

    @Test
    public void occlusionRectsClipTheDrawing() {
        loadBatch();
        playTo(900);
        call("pause", null);
        assertTrue(count(draw(), GREEN, 0, 0, W / 2, H) > 0);
        // The rect is given in fractions of the view as left, top, right, bottom: 0, 0, 0.5, 1
        // covers x 0–320 px. Green then disappears there but still shows in the right half.
        config(Map.of("occlusionRects", List.of(List.of(0, 0, 0.5, 1))));
        Bitmap bmp = draw();
        assertEquals(0, count(bmp, GREEN, 0, 0, W / 2, H));
        assertTrue(count(bmp, GREEN, W / 2, 0, W, H) > 0);
    }
}
