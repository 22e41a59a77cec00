/*
 * Drives the desktop lyrics plugin through its method channel under Robolectric, the way Dart
 * would, and checks the overlay service that it starts. Each test builds the activity's Flutter
 * engine and takes the plugin registered on it. DartSide wraps that engine to send calls and to
 * record the calls that come back, and ServiceHost creates and runs the service. start() has to
 * run before any overlay check: it grants the overlay permission, calls startService, steps the
 * host and idles so the overlay gets attached. The tests then look up views by id on the overlay
 * root and assert on text, karaoke progress, icons, saved preferences and window position.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.example.peekpro.R;
import com.example.peekpro.music.DesktopKaraokeTextView;
import com.example.peekpro.music.DesktopLyricsService;
import com.example.selrenix.DartSide;
import com.example.selrenix.MainActivity;
import com.example.selrenix.ServiceHost;
import io.flutter.embedding.engine.FlutterEngine;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class DesktopLyricsPluginTest {
    /**
     * Channel that every call in this class goes to; it has to equal the name the plugin registers
     * its handler under.
     */
    static final String CH = "com.example.peekpro/desktop_lyrics";
    Application app;
    DartSide dart;
    DesktopLyricsPlugin plugin;
    ServiceHost system;
    DesktopLyricsService service;

    /**
     * The engine comes from a fully set up MainActivity so that its plugins are registered. The
     * service is fetched from ServiceHost before anything starts, so the tests can check that same
     * instance even when it never starts, as the permission test does.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FlutterEngine engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
        plugin = (DesktopLyricsPlugin) engine.getPlugins().get(DesktopLyricsPlugin.class);
        dart = new DartSide(engine);
        system = new ServiceHost(app);
        service = system.get(DesktopLyricsService.class);
    }

    /**
     * The order matters here. The permission is granted first, startService only queues the start,
     * system.step() runs it, and idle(10) lets the binding and overlay attach finish before the
     * bound, foreground and attached checks. The window must be an application overlay type.
     */
    private View start() {
        ShadowSettings.setCanDrawOverlays(true);
        dart.call(CH, "startService", null);
        system.step();
        DartSide.idle(10);
        assertTrue(plugin.isBound);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        View root = service.overlayView;
        assertTrue(root.isAttachedToWindow());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) root.getLayoutParams()).type);
        return root;
    }

    /**
     * Takes alternating key and value arguments. An odd count throws at kv[i + 1], a non-String
     * key throws on the cast, and a repeated key keeps its last value.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Gives the resource id that the ImageView's current drawable was created from, read through
     * its Robolectric shadow, so icons can be compared by id.
     */
    private static int imageRes(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Down time and event time are both set to now and meta state to 0. The coordinates are
     * relative to the root, and the event goes to the root's own touch handling.
     */
    private static void touch(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void permissionAsksTheSettingsPage() {
        // Without the overlay permission, the check answers false and the request opens the system
        // overlay settings page for this app's package URI.
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(false, dart.call(CH, "checkPermission", null).value);
        dart.call(CH, "requestPermission", null);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.getAction());
        assertEquals("package:com.example.peekpro", settings.getDataString());
        // without the permission nothing starts
        dart.call(CH, "startService", null);
        system.step();
        DartSide.idle(10);
        // The refused start leaves overlayView null and the plugin unbound.
        assertNull(service.overlayView);
        assertFalse(plugin.isBound);
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, dart.call(CH, "checkPermission", null).value);
        dart.call(CH, "requestPermission", null);
        // Once the permission is granted, the request starts no activity. An unknown method is
        // answered with notImplemented.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("notImplemented", dart.call(CH, "nope", null).kind);
    }

    @Test
    public void overlayShowsLinesWithKaraokeAndState() {
        View root = start();
        DesktopKaraokeTextView top = root.findViewById(R.id.tv_lyric_primary);
        DesktopKaraokeTextView bottom = root.findViewById(R.id.tv_lyric_secondary);
        // The line starts at 10000 ms and the position is also 10000, so word timing begins at
        // zero. "Hello " covers 6 characters over 0 to 500 ms, and "world" covers 5 characters
        // over 500 to 1000 ms, which makes 11 characters in all.
        dart.call(CH, "updateLyrics", args("current", "Hello world", "next", "Second line", "lineIndex", 0,
                "currentWordLyric", "<0,500,0>Hello <500,500,0>world", "currentLineStartMs", 10000, "positionMs", 10000,
                "isPlaying", true, "wordByWordEnabled", true));
        DartSide.idle(1);
        assertEquals("Hello world", top.getText());
        assertEquals("Second line", bottom.getText());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(0f, top.getProgress(), 0.05f);
        assertEquals(service.lyricColor, top.getHighlightColor());
        DartSide.idle(250); // 250 ms: half of "Hello " sung
        // The expected progress is sung characters divided by 11: half of 6 is 3, so 3/11. At 755
        // ms the sum is 6 + 2.5 = 8.5, giving 8.5/11.
        assertEquals(3f / 11, top.getProgress(), 0.05f);
        DartSide.idle(500); // 750 ms: "Hello " and half of "world"
        assertEquals(8.5f / 11, top.getProgress(), 0.05f);
        assertEquals(0f, bottom.getProgress(), 0f);

        // Pausing at 10250, which is 250 ms into the line, holds progress at 3/11. The 300 ms idle
        // that follows must not move it.
        dart.call(CH, "updatePlayState", args("isPlaying", false, "positionMs", 10250));
        assertEquals(0x7f080119, imageRes(root, R.id.iv_play));
        assertEquals(3f / 11, top.getProgress(), 0.01f);
        DartSide.idle(300);
        assertEquals(3f / 11, top.getProgress(), 0.01f);
        dart.call(CH, "updatePlayState", args("isPlaying", true, "positionMs", 10250));
        assertEquals(0x7f080118, imageRes(root, R.id.iv_play));

        // odd lines are sung in the lower view; without word timings the line is highlighted whole
        dart.call(CH, "updateLyrics", args("current", "Second line", "next", "Third", "lineIndex", 1, "isPlaying", true));
        DartSide.idle(1);
        // With lineIndex 1 the upcoming line moves to the top view with no progress. The bottom
        // view shows the current line at 1, fully highlighted, because no word lyric was sent.
        assertEquals("Third", top.getText());
        assertEquals(0f, top.getProgress(), 0f);
        assertEquals("Second line", bottom.getText());
        assertEquals(1f, bottom.getProgress(), 0f);

        dart.call(CH, "updateFavoriteState", args("isFavorite", true));
        assertEquals(0x7f080125, imageRes(root, R.id.iv_favorite));
        dart.call(CH, "updateFavoriteState", args("isFavorite", false));
        assertEquals(0x7f080126, imageRes(root, R.id.iv_favorite));

        // Stopping detaches the overlay from the window and unbinds the plugin.
        dart.call(CH, "stopService", null);
        system.step();
        assertFalse(root.isAttachedToWindow());
        assertFalse(plugin.isBound);
    }

    @Test
    public void buttonsAndDragging() {
        View root = start();
        View panel = root.findViewById(R.id.ll_settings);
        root.findViewById(R.id.iv_settings).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        root.findViewById(R.id.iv_settings).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        root.findViewById(R.id.tv_font_up).performClick();
        assertEquals(20f, service.textSize, 0f);
        for (int i = 0; i < 5; i++) {
            root.findViewById(R.id.tv_font_down).performClick();
        }
        // One step up gives 20, and after five steps down the size is 12. The stored preference
        // must match that 12 and the chosen color.
        assertEquals(12f, service.textSize, 0f);
        LinearLayout colors = root.findViewById(R.id.ll_colors);
        colors.getChildAt(2).performClick();
        assertEquals(DesktopLyricsService.LYRIC_COLORS[2], service.lyricColor);
        // Only the chosen swatch is fully opaque; the others stay dimmed.
        assertEquals(1f, colors.getChildAt(2).getAlpha(), 0f);
        assertTrue(colors.getChildAt(0).getAlpha() < 1f);
        assertEquals(12f, app.getSharedPreferences("desktop_lyrics", 0).getFloat("textSize", 0), 0f);
        assertEquals(service.lyricColor, app.getSharedPreferences("desktop_lyrics", 0).getInt("lyricColor", 0));

        // dragging moves the window (y counts from the bottom)
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        int x = params.x;
        int y = params.y;
        touch(root, MotionEvent.ACTION_DOWN, 5, 10);
        touch(root, MotionEvent.ACTION_MOVE, 65, 70);
        touch(root, MotionEvent.ACTION_UP, 65, 70);
        params = (WindowManager.LayoutParams) root.getLayoutParams();
        // The drag goes from (5,10) to (65,70), a move of 60 on each axis. x grows by 60 and y
        // shrinks by 60, because y counts from the bottom.
        assertEquals(x + 60, params.x);
        assertEquals(y - 60, params.y);
        assertFalse(service.isLocked);
        // a tap locks: handle marked, controls kept; a locked window doesn't move
        View handle = root.findViewById(R.id.iv_lock_handle);
        // A down and an up at the same point with no move count as a tap.
        touch(root, MotionEvent.ACTION_DOWN, 5, 10);
        touch(root, MotionEvent.ACTION_UP, 5, 10);
        assertTrue(service.isLocked);
        assertEquals(R.drawable.bg_unlock_handle_locked, shadowOf(handle.getBackground()).getCreatedFromResId());
        // While locked, the same 60-pixel drag leaves x where the first drag put it.
        touch(root, MotionEvent.ACTION_DOWN, 5, 10);
        touch(root, MotionEvent.ACTION_MOVE, 65, 70);
        touch(root, MotionEvent.ACTION_UP, 65, 70);
        assertEquals(x + 60, ((WindowManager.LayoutParams) root.getLayoutParams()).x);
        // A second tap unlocks the window. It removes the handle background and leaves the
        // controls row GONE.
        touch(root, MotionEvent.ACTION_DOWN, 5, 10);
        touch(root, MotionEvent.ACTION_UP, 5, 10);
        assertFalse(service.isLocked);
        assertNull(handle.getBackground());
        assertEquals(View.GONE, root.findViewById(R.id.ll_controls).getVisibility());

        // The lock button toggles the lock as well. Its icon ids are compared as raw numbers.
        root.findViewById(R.id.iv_lock).performClick();
        assertTrue(service.isLocked);
        assertEquals(0x7f080117, imageRes(root, R.id.iv_lock));
        root.findViewById(R.id.iv_lock).performClick();
        assertEquals(0x7f08011d, imageRes(root, R.id.iv_lock));

        // The two arrays are paired by index. Reading dart.received at index i assumes that
        // nothing above in this test sent a call to Dart.
        int[] buttons = {R.id.iv_prev, R.id.iv_play, R.id.iv_next, R.id.iv_favorite, R.id.iv_close};
        String[] methods = {"onPrevious", "onPlayPause", "onNext", "onFavorite", "onClose"};
        for (int i = 0; i < buttons.length; i++) {
            root.findViewById(buttons[i]).performClick();
            assertEquals(methods[i], dart.received.get(i).method);
        }
    }
}
