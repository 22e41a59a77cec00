/*
 * Exercises the music notification plugin and the audio effects plugin over their two channels
 * under Robolectric. Setup matches the lyrics tests: the engine's registered plugins, DartSide for
 * the calls, and ServiceHost for the media service. The notification tests push metadata,
 * playback, favorite and lyrics state from Dart. They read that state back from the media session
 * and from the last foreground notification. They also check that notification actions, media
 * buttons, seeks and audio focus loss come back to Dart as method calls. The effects test feeds
 * session ids and settings to the plugin and inspects the BassBoost and Virtualizer objects it
 * holds. tearDown stops any service still bound.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Virtualizer;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import com.example.peekpro.R;
import com.example.peekpro.music.MusicNotificationService;
import com.example.selrenix.DartSide;
import com.example.selrenix.MainActivity;
import com.example.selrenix.ServiceHost;
import com.sun.net.httpserver.HttpServer;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationPluginTest {
    /**
     * Channel for notification and media session calls.
     */
    static final String CH = "com.example.peekpro/music_notification";
    /**
     * Separate channel served by the audio effects plugin.
     */
    static final String FX = "com.example.peekpro/music_audio_effects";
    Application app;
    DartSide dart;
    MusicNotificationPlugin plugin;
    MusicAudioEffectsPlugin fx;
    ServiceHost system;
    MusicNotificationService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FlutterEngine engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
        plugin = (MusicNotificationPlugin) engine.getPlugins().get(MusicNotificationPlugin.class);
        fx = (MusicAudioEffectsPlugin) engine.getPlugins().get(MusicAudioEffectsPlugin.class);
        dart = new DartSide(engine);
        system = new ServiceHost(app);
        service = system.get(MusicNotificationService.class);
    }

    @After
    public void tearDown() {
        // Only a bound plugin is stopped, so tests that never start the service send no stray
        // call.
        if (plugin.bound) {
            dart.call(CH, "stopService", null);
        }
    }

    private void start() {
        // startService answers true. After the host step and the idle, the plugin must hold the
        // exact instance that ServiceHost created, which the identity check confirms.
        assertEquals(true, dart.call(CH, "startService", null).value);
        system.step();
        DartSide.idle(10);
        assertTrue(plugin.bound);
        assertTrue(plugin.service == service);
    }

    /**
     * Builds call arguments and also expected reply maps, since HashMap equality compares entries.
     * An odd argument count or a non-String key throws.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The session's metadata (Robolectric's media controllers don't reach the session: read it from the session). */
    private MediaMetadataCompat metadata() throws Exception {
        // Takes two reflective hops through private fields of the support library's session
        // implementation. If either name is absent, field() throws NoSuchFieldException.
        return (MediaMetadataCompat) field(field(service.mediaSession, "mImpl"), "mMetadata");
    }

    /**
     * Starts at the runtime class and walks up the superclasses, so a field declared lower down
     * shadows one of the same name higher up. setAccessible allows private fields to be read.
     */
    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // Only when the class has no superclass left is the lookup failure rethrown.
                // Otherwise the loop moves on to the superclass.
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** A media button as the system hands it to the session. */
    private void mediaButton(int keyCode) throws Exception {
        // Calls the framework session's private dispatchMediaButton with a system UI caller and a
        // media button intent. Only a key-down event is sent, with no key-up.
        Method dispatch = MediaSession.class.getDeclaredMethod("dispatchMediaButton", MediaSessionManager.RemoteUserInfo.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(service.mediaSession.getMediaSession(), new MediaSessionManager.RemoteUserInfo("com.android.systemui", 1, 1000),
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    private Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    private int actionIcon(int index) {
        // Action order, as the tests use it: 0 previous, 1 play or pause, 2 next, 3 favorite, 4
        // lyrics.
        return notification().actions[index].getIcon().getResId();
    }

    @Test
    public void serviceShowsMetadataStateAndIcons() throws Exception {
        start();
        // An 8 by 6 PNG is served from a loopback HTTP server so the artwork URL can be fetched
        // without leaving the machine.
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 takes any free port, and the URL reads the chosen port back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.png", ex -> {
            // The content length equals png.size(), so the client reads the whole image.
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
            dart.call(CH, "updateMetadata", args("title", "Song", "artist", "Singer", "album", "Album", "artworkUrl", url, "duration", 215000));
            MediaMetadataCompat meta = metadata();
            // Title, artist, album and duration must be in the metadata right after the call, and
            // title and artist must appear in the notification.
            assertEquals("Song", meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            assertEquals("Singer", meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            assertEquals("Album", meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
            assertEquals(215000L, meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
            assertEquals("Song", notification().extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Singer", notification().extras.getString(Notification.EXTRA_TEXT));
            Bitmap art = null;
            // Only the artwork is polled, for up to 5 seconds with 10 ms idles. The test expects
            // it to arrive later than the text fields.
            for (long end = System.currentTimeMillis() + 5000; art == null && System.currentTimeMillis() < end; DartSide.idle(10)) {
                art = metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
            }
            assertNotNull("artwork loaded into the metadata", art);
            assertEquals(8, art.getWidth());
        } finally {
            server.stop(0);
        }

        // Playing sets STATE_PLAYING with the given position and shows the pause icon on action 1.
        // Pausing switches action 1 back to the play icon.
        dart.call(CH, "updatePlaybackState", args("isPlaying", true, "position", 1234));
        PlaybackStateCompat state = service.mediaSession.getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        assertEquals(1234L, state.getPosition());
        assertEquals(R.drawable.ic_desktop_pause, actionIcon(1));
        dart.call(CH, "updatePlaybackState", args("isPlaying", false, "position", 2000));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, service.mediaSession.getController().getPlaybackState().getState());
        assertEquals(R.drawable.ic_desktop_play, actionIcon(1));
        // Buffering keeps its own position, 3000 here.
        dart.call(CH, "setBuffering", args("position", 3000));
        state = service.mediaSession.getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, state.getState());
        assertEquals(3000L, state.getPosition());

        // The favorite icon ids are compared as raw numbers, and action 4 follows the lyrics
        // showing flag.
        assertEquals(0x7f080126, actionIcon(3));
        dart.call(CH, "updateFavoriteState", args("isFavorite", true));
        assertEquals(0x7f080125, actionIcon(3));
        assertEquals(R.drawable.ic_lyrics_off, actionIcon(4));
        dart.call(CH, "updateLyricsState", args("isShowing", true));
        assertEquals(R.drawable.ic_lyrics_on, actionIcon(4));

        // After stopping, the service has left the foreground, the session is inactive, and the
        // plugin drops both its bound flag and its service.
        assertEquals(true, dart.call(CH, "stopService", null).value);
        system.step();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.mediaSession.isActive());
        assertFalse(plugin.bound);
        assertNull(plugin.service);
        // no service: updates are dropped, still answered
        assertEquals(true, dart.call(CH, "updateFavoriteState", args("isFavorite", false)).value);
        assertEquals("notImplemented", dart.call(CH, "nope", null).kind);
    }

    @Test
    public void actionsAndMediaButtonsReachDart() throws Exception {
        start();
        // Paused state is set first, so action 1 is expected to send onPlay.
        dart.call(CH, "updateMetadata", args("title", "Song", "artist", "Singer", "duration", 1000));
        dart.call(CH, "updatePlaybackState", args("isPlaying", false, "position", 0));
        String[] expected = {"onPrevious", "onPlay", "onNext", "onFavorite", "onShowLyrics"};
        for (int i = 0; i < expected.length; i++) {
            // Each PendingIntent is sent and the host is stepped so the service handles it. The
            // matching Dart call must then arrive within one second.
            notification().actions[i].actionIntent.send();
            system.step();
            dart.await(expected[i], 1000);
        }
        dart.call(CH, "updatePlaybackState", args("isPlaying", true, "position", 0));
        // Once playing, the same action 1 sends onPause. Dismissing the notification through its
        // delete intent sends onStop.
        notification().actions[1].actionIntent.send();
        system.step();
        dart.await("onPause", 1000);
        notification().deleteIntent.send();
        system.step();
        dart.await("onStop", 1000);

        // Earlier calls are cleared so each group of checks starts from an empty received list.
        dart.received.clear();
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        dart.await("onNext", 2000);
        // The state is still playing from the update above, so play/pause is expected to reach
        // Dart as onPause.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        dart.await("onPause", 2000);
        ((MediaSession.Callback) field(field(service.mediaSession.getMediaSession(), "mCallback"), "mCallback")).onSeekTo(4200);
        assertEquals(4200L, ((Map<?, ?>) dart.await("onSeek", 2000).arguments).get("position"));

        dart.received.clear();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The shadow records the focus request the service made. A transient loss delivered to its
        // listener must pause through Dart.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        dart.await("onPause", 1000);
    }

    @Test
    public void audioEffects() {
        // Session 0 reports neither effect as supported, while session 7 reports both.
        MethodChannel.Reply none = dart.call(FX, "probeSystemEffects", args("sessionId", 0));
        assertEquals(args("equalizerSupported", false, "loudnessEnhancerSupported", false), none.value);
        MethodChannel.Reply probe = dart.call(FX, "probeSystemEffects", args("sessionId", 7));
        assertEquals("success", probe.kind);
        assertEquals(args("equalizerSupported", true, "loudnessEnhancerSupported", true), probe.value);

        dart.call(FX, "updateSessionId", args("sessionId", 7));
        BassBoost bass = fx.bassBoost;
        Virtualizer virtualizer = fx.virtualizer;
        // A bass strength of 1500 is expected to come back as 1000, and a virtualizer strength of
        // 0 leaves the virtualizer disabled.
        dart.call(FX, "applySettings", args("enabled", true, "bassBoostStrength", 1500, "virtualizerStrength", 0));
        assertEquals(1000, bass.getRoundedStrength());
        assertTrue(bass.getEnabled());
        assertFalse(virtualizer.getEnabled());
        // Disabling turns bass boost off, but the virtualizer strength 300 is still applied.
        dart.call(FX, "applySettings", args("enabled", false, "bassBoostStrength", 500, "virtualizerStrength", 300));
        assertFalse(bass.getEnabled());
        assertEquals(300, virtualizer.getRoundedStrength());
        // the same session keeps its effects, another one gets new ones with the settings applied
        dart.call(FX, "updateSessionId", args("sessionId", 7));
        assertTrue(bass == fx.bassBoost);
        dart.call(FX, "applySettings", args("enabled", true, "bassBoostStrength", 500, "virtualizerStrength", 300));
        // Moving to session 8 replaces the bass boost object. The new objects carry the last
        // settings: strength 500, with the virtualizer enabled.
        dart.call(FX, "updateSessionId", args("sessionId", 8));
        assertTrue(bass != fx.bassBoost);
        assertEquals(500, fx.bassBoost.getRoundedStrength());
        assertTrue(fx.virtualizer.getEnabled());
        // release clears both effect fields, and an unknown method is answered with
        // notImplemented.
        assertEquals("success", dart.call(FX, "release", null).kind);
        assertNull(fx.bassBoost);
        assertNull(fx.virtualizer);
        assertEquals("notImplemented", dart.call(FX, "nope", null).kind);
    }
}
