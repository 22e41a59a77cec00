/*
 * Tests the danmaku scheduler and view against a fake Player built with java.lang.reflect.Proxy,
 * whose position follows Robolectric's SystemClock while playing. setUp lays out a
 * NativeDanmakuHost at 640×360, gives the scheduler its view and config, and only then attaches
 * the player. The helpers load items through a DispatchTask, pump the main and render loopers,
 * seek by moving the base position and firing a seek discontinuity, and draw to a bitmap whose
 * exactly coloured pixels are counted. One test checks the time window after a far seek and the
 * count cap; the other checks scroll tracks and overlap.
 */
package ui.danmaku;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

import com.example.selrenix.exoplayer.NativeDanmakuHost;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Rules under the overlay: the scheduler's window and cap, the view's tracks (scheduler, view and host driven directly). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DanmakuOverlayTest {
    /**
     * These match the host's layout and the bitmap size, and are the default region for count.
     */
    static final int W = 640, H = 360;
    /**
     * Opaque pure colours are used because anti-aliased edges won't match exactly, so counts cover
     * only glyph interiors.
     */
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

    DanmakuScheduler scheduler;
    NativeDanmakuHost host;
    DanmakuView view;
    // The player the scheduler sees: position moves with the clock while playing.
    long base, startedAt;
    boolean playing;
    Player.Listener listener;

    @Before
    public void setUp() {
        // The proxy answers only four methods and returns null for every other one; a method with
        // a primitive return type would throw NullPointerException on unboxing.
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[]{Player.class},
                (p, m, a) -> switch (m.getName()) {
                    case "getCurrentPosition" -> position();
                    case "isPlaying" -> playing;
                    case "getPlaybackParameters" -> PlaybackParameters.DEFAULT;
                    // The listener is captured so that seek can fire onPositionDiscontinuity on
                    // it.
                    case "addListener" -> { listener = (Player.Listener) a[0]; yield null; }
                    default -> null;
                });
        host = new NativeDanmakuHost(RuntimeEnvironment.getApplication());
        host.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        host.layout(0, 0, W, H);
        view = host.getDanmakuView();
        scheduler = new DanmakuScheduler();
        setConfig(new DanmakuConfigBuilder());
        scheduler.setDanmakuView(view);
        // playing and startedAt are set before setPlayer, so the position starts at 0 and runs
        // from then on.
        playing = true;
        startedAt = SystemClock.elapsedRealtime();
        scheduler.setPlayer(player);
    }

    @After
    public void tearDown() {
        view.release();
    }

    long position() {
        // For example, base 200000 with 1500 ms elapsed gives 201500; while paused the position
        // stays at 200000.
        return playing ? base + SystemClock.elapsedRealtime() - startedAt : base;
    }

    void setConfig(DanmakuConfigBuilder b) {
        // Every config passed in, including the tests' own builders, gets a text size of 28 sp.
        b.textSizeSp = 28f;
        scheduler.config = new DanmakuConfig(b);
        view.setConfig(scheduler.config);
        // In setUp this runs before setPlayer, so only later calls refresh from the player.
        if (scheduler.player != null) scheduler.updateFromPlayer(true);
    }

    /** Loads items as the manager does: sorted on the loader thread, handed over on the main one. */
    void load(DanmakuItem... items) {
        // The task runs synchronously on the test thread with the scheduler's current generation.
        new DispatchTask(scheduler, new ArrayList<>(Arrays.asList(items)), scheduler.generation.get(), 0).run();
        settle();
    }

    /** Runs the main looper and the render thread until the measured items are in place. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (view.renderThread != null) shadowOf(view.renderThread.getLooper()).idle();
        // The main looper is idled again so that anything the render thread posted back is
        // handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void advance(long ms) {
        // idleFor also advances the virtual clock, which moves position() while playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    void seek(long ms) {
        base = ms;
        startedAt = SystemClock.elapsedRealtime();
        // base and startedAt are reset before the event fires, so the scheduler reads the new
        // position.
        listener.onPositionDiscontinuity(null, null, Player.DISCONTINUITY_REASON_SEEK);
        settle();
    }

    Bitmap draw() {
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        host.draw(new Canvas(bmp));
        return bmp;
    }

    /** Pixels of exactly this colour (glyph interiors) inside [l,t,r,b). */
    public static int count(Bitmap bmp, int color, int l, int t, int r, int b) {
        int n = 0;
        // A pixel counts only on exact ARGB equality.
        for (int y = t; y < b; y++) for (int x = l; x < r; x++) if (bmp.getPixel(x, y) == color) n++;
        return n;
    }

    public static int count(Bitmap bmp, int color) {
        return count(bmp, color, 0, 0, W, H);
    }

    static DanmakuItem item(String text, long timeMs, int type, int color) {
        return new DanmakuItem(text, timeMs, type, color, 0f, 0);
    }

    @Test
    public void farSeekRebuildsTheWindowAndTheCapSamplesEvenly() {
        List<DanmakuItem> all = new ArrayList<>();
        // Sixty items, one every 5 s from 0 to 295000.
        for (long t = 0; t < 300_000; t += 5000) all.add(item("t" + t, t, 5, GREEN));
        load(all.toArray(new DanmakuItem[0]));
        // The window at position 0 reaches 100000 but not 150000.
        assertTrue(view.itemsByTime.containsKey(100_000L));
        assertFalse(view.itemsByTime.containsKey(150_000L));
        seek(200_000);
        // The window is rebuilt: 10 s back to 120 s ahead of the new position.
        assertEquals(190_000L, (long) view.itemsByTime.firstKey());
        assertEquals(295_000L, (long) view.itemsByTime.lastKey());
        assertTrue(count(draw(), GREEN) > 0);
        // maxDanmakuCount 10 caps a window at 300 (12 x 10, at least 300): every second one of 600, hidden types left out.
        DanmakuConfigBuilder b = new DanmakuConfigBuilder();
        b.maxDanmakuCount = 10;
        b.topVisible = false;
        // The config is assigned directly, without setConfig, so the view and player stay
        // untouched and findDanmakus is tested alone.
        scheduler.config = new DanmakuConfig(b);
        DanmakuItem[] many = new DanmakuItem[700];
        // There are 600 type-1 items at 0–599 ms and 100 type-5 items at 600–699 ms; the type-5
        // items are the ones topVisible=false leaves out.
        for (int i = 0; i < 700; i++) many[i] = item("m", i, i < 600 ? 1 : 5, RED);
        List<DanmakuItem> picked = scheduler.findDanmakus(many, 0, 1000);
        assertEquals(300, picked.size());
        // Taking every second item of the 600 gives times 0, 2, …, 598, so the 300th is at 598.
        assertEquals(598, picked.get(299).timeMs);
    }

    @Test
    public void fullTracksDropItemsUnlessOverlapIsOn() {
        DanmakuConfigBuilder b = new DanmakuConfigBuilder();
        b.maxScrollLines = 2;
        setConfig(b);
        // All three items share the time 100 ms, so they compete for tracks at once.
        load(item("one", 100, 1, RED), item("two", 100, 1, GREEN), item("three", 100, 1, BLUE));
        // Two seconds are played so the items are on screen when drawn.
        advance(2000);
        Bitmap bmp = draw();
        // Two tracks: the first two take one each, the third finds none.
        assertTrue(count(bmp, RED) > 0 && count(bmp, GREEN) > 0);
        assertEquals(0, count(bmp, BLUE));
        b.scrollOverlap = true;
        setConfig(b);
        // setConfig refreshes from the player, so blue appears without advancing the clock.
        assertTrue(count(draw(), BLUE) > 0);
    }
}
