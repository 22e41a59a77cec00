/*
 * Drives MainActivity's Flutter method channels from the Dart side under Robolectric, and checks
 * each reply along with the Android effect it should leave behind: started activities and
 * services, window flags, content resolver reads, signatures and decrypted envelopes. Each test
 * first calls start, which builds and sets up the activity and wraps its engine in a DartSide. The
 * helper ok then sends one call and requires a success reply. Calls going from native to Dart are
 * caught by DartSide and waited for with await. FakeMediaStore keeps its rows in static state
 * shared across tests, so each test that registers it clears the rows first.
 */
package com.example.selrenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;
import app.channel.ProxyHandler;
import io.flutter.plugin.common.MethodChannel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

/** MainActivity's own channels, called the way Dart calls them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityChannelsTest {
    /**
     * Channel name for most calls; the import, service and image channels are named inline in
     * their tests.
     */
    private static final String MAIN = "com.selrenix/main";
    /**
     * controller, activity and dart are reassigned by start, so each test must call start before
     * any channel call.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartSide dart;

    /**
     * Builds MainActivity with the given launch intent (null for a plain launch) and runs the
     * setup lifecycle, so getFlutterEngine returns the engine whose channels DartSide then drives.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        dart = new DartSide(activity.getFlutterEngine());
    }

    /**
     * Fails the test unless the reply kind is "success"; the failure message carries the method
     * name and the whole reply, so an error or notImplemented reply shows its details. Returns the
     * reply's value, which may be null.
     */
    private Object ok(String channel, String method, Object args) {
        MethodChannel.Reply reply = dart.call(channel, method, args);
        assertEquals(method + ": " + reply, "success", reply.kind);
        return reply.value;
    }

    /**
     * Builds a mutable map from alternating keys and values, e.g. map("path", "") gives {path=""}.
     * Keys must be Strings, an odd argument count throws ArrayIndexOutOfBoundsException on the
     * last key, and a repeated key keeps the later value. It is mutable so the envelope can be
     * changed later.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private void handles(String action, String mimeType) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        if (mimeType != null) {
            filter.addDataType(mimeType.isEmpty() ? "*/*" : mimeType);
        }
        // Implicit intents sent through startActivity carry the default category, so a filter
        // without it would not match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.content.ComponentName viewer = new android.content.ComponentName("other.app", "other.app.Viewer");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void mainChannelJobs() throws Exception {
        start(null);
        File dir = new File(activity.getFilesDir(), "spiders");
        // An empty path yields false; no viewer is registered at this point either.
        assertEquals(false, ok(MAIN, "openDirectory", map("path", "")));
        handles(Intent.ACTION_VIEW, "vnd.android.document/directory");
        assertEquals(true, ok(MAIN, "openDirectory", map("path", dir.getPath())));
        // The activity launches a chooser that wraps the view intent, so the real intent is read
        // from EXTRA_INTENT. Its data is a content URI for the spiders folder, and the call also
        // leaves that folder existing on disk.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("content://com.example.peekpro.provider/files/spiders", view.getData().toString());
        assertTrue(dir.isDirectory());

        // Compared against ProxyHandler's static field, so the channel is expected to report
        // whatever value that field holds.
        assertEquals(ProxyHandler.port, ok(MAIN, "getProxyPort", null));
        // An unknown method name gives a notImplemented reply rather than an error.
        assertEquals("notImplemented", dart.call(MAIN, "noSuchMethod", null).kind);

        // Without a matching player app, music answers false. After a handler for the
        // play-from-search action is registered it answers true, and the launched intent carries
        // the artist in MediaStore's artist extra.
        assertEquals(false, ok(MAIN, "music", map("title", "Song")));
        handles("android.media.action.MEDIA_PLAY_FROM_SEARCH", null);
        assertEquals(true, ok(MAIN, "music", map("title", "Song", "artist", "Singer")));
        Intent music = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.media.action.MEDIA_PLAY_FROM_SEARCH", music.getAction());
        assertEquals("Singer", music.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST));

        // back replies with null and starts an intent with CATEGORY_HOME.
        assertNull(ok(MAIN, "back", null));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // The arguments become extras on an explicit intent to a component of another package; the
        // checks below show that longs stay longs and the cookie list arrives as a string
        // ArrayList.
        assertEquals(true, ok(MAIN, "biliSendCommAntifraud", map("action", 1, "oid", 42L, "type", 1, "rpid", 7L,
                "comment_text", "hi", "source_id", "s", "cookies", Arrays.asList("a=1"))));
        Intent bili = shadowOf(activity).getNextStartedActivity();
        assertEquals("icu.freedomIntrovert.biliSendCommAntifraud.ByXposedLaunchedActivity", bili.getComponent().getClassName());
        assertEquals(42L, bili.getLongExtra("oid", 0));
        assertEquals(Arrays.asList("a=1"), bili.getStringArrayListExtra("cookies"));
        // Only the null reply is checked here.
        assertNull(ok(MAIN, "setPipAutoEnterEnabled", map("autoEnable", true)));

        // restartApp with a 20 ms delay replies true at once. The relaunch comes after the delay,
        // so the test idles 50 ms before expecting MainActivity to start again with CLEAR_TASK and
        // the process to be recorded as killed by ShadowProcess.
        assertEquals(true, ok(MAIN, "restartApp", map("delay", 20)));
        DartSide.idle(50);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        activity.finish(); // spider code calling finish() is refused
        assertFalse(activity.isFinishing());
        // The exit channel call, unlike the direct finish() above, leaves the activity finishing.
        assertEquals(true, ok(MAIN, "exit", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void immersiveModesAndNativeToDart() {
        start(null);
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        // The soft input mode expected in immersive mode: the window is not resized for the
        // keyboard, and the keyboard stays hidden.
        int noResize = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        // Both entry methods start from the same state. exitImmersiveMode first clears
        // FLAG_ALT_FOCUSABLE_IM and restores SOFT_INPUT_ADJUST_RESIZE, then the entry method sets
        // the flag and the non-resizing mode.
        for (String method : new String[] {"enterImmersiveMode", "lockImeInImmersive"}) {
            assertEquals(true, ok(MAIN, "exitImmersiveMode", null));
            assertEquals(0, attrs.flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, activity.getWindow().getAttributes().softInputMode);
            assertEquals(true, ok(MAIN, method, null));
            attrs = activity.getWindow().getAttributes();
            assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM) != 0);
            assertEquals(noResize, attrs.softInputMode);
        }
        // unlockImeInImmersive clears the flag again. An exitImmersiveMode call from native to
        // Dart on the main channel is then awaited for up to 2 s.
        assertEquals(true, ok(MAIN, "unlockImeInImmersive", null));
        attrs = activity.getWindow().getAttributes();
        assertEquals(0, attrs.flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        assertEquals(MAIN, dart.await("exitImmersiveMode", 2000).channel);

        // userLeaving drives onUserLeaveHint, which reaches Dart on the main channel.
        // Picture-in-picture changes go instead to a channel named floating, with the new mode as
        // a boolean argument.
        controller.userLeaving();
        assertEquals(MAIN, dart.await("onUserLeaveHint", 2000).channel);
        activity.onPictureInPictureModeChanged(true, new Configuration());
        DartSide.Received pip = dart.await("onPipChanged", 2000);
        assertEquals("floating", pip.channel);
        assertEquals(true, pip.arguments);
    }

    /**
     * Decodes a Base64 X.509 public key string, as the channel returns it, into an RSA key; a
     * non-String argument throws ClassCastException.
     */
    private static PublicKey publicKey(Object base64) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode((String) base64)));
    }

    /**
     * Checks a Base64 SHA256withRSA signature over the payload's UTF-8 bytes; false means the
     * signature does not match this key or this payload.
     */
    private static boolean verifies(PublicKey key, String payload, Object signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode((String) signature));
    }

    @Test
    public void bindingKeysEnvelopeAndMachineId() throws Exception {
        start(null);
        PublicKey activation = publicKey(ok(MAIN, "getActivationBindingPublicKey", null));
        assertTrue(verifies(activation, "device-1", ok(MAIN, "signActivationBinding", map("payload", "device-1"))));
        // A blank payload gets an empty string back rather than an error reply.
        assertEquals("", ok(MAIN, "signActivationBinding", map("payload", " ")));
        PublicKey source = publicKey(ok(MAIN, "getSourceConfigBindingPublicKey", null));
        Object sourceSignature = ok(MAIN, "signSourceConfigBinding", map("payload", "config-1"));
        assertTrue(verifies(source, "config-1", sourceSignature));
        // The source signature fails under the activation key, which shows that the two bindings
        // use distinct key pairs.
        assertFalse(verifies(activation, "config-1", sourceSignature));

        // an envelope sealed to the response key: RSA-OAEP wraps the AES key, AES-GCM with the binding as AAD
        PublicKey response = publicKey(ok(MAIN, "getResponseEnvelopePublicKey", null));
        // 32 random bytes give an AES-256 key, and 12 bytes is the usual GCM nonce length.
        byte[] aesKey = new byte[32];
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(aesKey);
        new SecureRandom().nextBytes(nonce);
        // The OAEP parameters are spelled out, with SHA-1 for both the digest and MGF1; the
        // channel's successful decryption below depends on these matching its own unwrapping.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, response, new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, nonce));
        // The AAD must equal the envelope's requestBinding "req-9"; under any other binding, GCM
        // authentication fails.
        gcm.updateAAD("req-9".getBytes(StandardCharsets.UTF_8));
        byte[] sealed = gcm.doFinal("{\"ok\":1}".getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getEncoder();
        // Java's GCM appends the 16-byte (128-bit) tag to the ciphertext, so the doFinal output is
        // split. For the 8-byte plaintext {"ok":1}, sealed is 24 bytes: the first 8 become
        // cipherText and the last 16 become tag.
        Map<String, Object> envelope = map("nonce", b64.encodeToString(nonce), "wrappedKey", b64.encodeToString(rsa.doFinal(aesKey)),
                "cipherText", b64.encodeToString(Arrays.copyOf(sealed, sealed.length - 16)),
                "tag", b64.encodeToString(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)), "requestBinding", "req-9");
        assertEquals("{\"ok\":1}", ok(MAIN, "decryptOpaqueEnvelope", envelope));
        // A tag of 16 zero bytes fails authentication, and the channel then replies success with
        // an empty string rather than an error.
        envelope.put("tag", b64.encodeToString(new byte[16]));
        assertEquals("", ok(MAIN, "decryptOpaqueEnvelope", envelope));

        // The expected id is the lowercase hex SHA-256 of "aid:" followed by the upper-cased
        // ANDROID_ID. The id set here is lowercase, so the check also pins that case folding.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e81d4b7a0");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("aid:5F3A9C2E81D4B7A0".getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x on a byte prints its unsigned value as two lowercase digits, e.g. -1 as ff, so
            // 32 bytes give 64 characters.
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), ok(MAIN, "getStableMachineId", null));
    }

    /** The MediaStore's video table, as the album scan reads it. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static and shared by every registration of this provider under any authority; tests
         * clear it before filling it.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The columns come from the caller's projection, and rows are added as given, so each
            // row must hold one value per projected column in projection order. Selection,
            // arguments and sort order are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * The remaining operations are inert: no MIME type, no insert, and zero rows deleted or
         * updated.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void scanAlbumVideos() throws Exception {
        start(null);
        File clip = new File(activity.getCacheDir(), "clip.mp4");
        // The 123 bytes written to disk match this row's SIZE, while the second row points to a
        // file that does not exist.
        java.nio.file.Files.write(clip.toPath(), new byte[123]);
        FakeMediaStore.rows.clear();
        // _ID, DATA, DISPLAY_NAME, SIZE, DATE_MODIFIED, BUCKET_DISPLAY_NAME, RELATIVE_PATH
        FakeMediaStore.rows.add(new Object[] {5L, clip.getPath(), "clip.mp4", 123L, 1700000000L, null, "Movies/"});
        FakeMediaStore.rows.add(new Object[] {6L, "/gone.mp4", "gone.mp4", 1L, 1L, "Camera", "DCIM/"});
        // Registering under MediaStore's authority routes the activity's MediaStore queries to the
        // fake.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        List<Map<String, Object>> videos = (List<Map<String, Object>>) ok(MAIN, "scanAlbumVideos", null);
        // The row for the missing file is left out, so one video remains.
        assertEquals(1, videos.size());
        Map<String, Object> video = videos.get(0);
        assertEquals(clip.getAbsolutePath(), video.get("path"));
        // DATE_MODIFIED is in seconds and the channel reports milliseconds: 1700000000 s becomes
        // 1700000000000 ms.
        assertEquals(1700000000000L, video.get("modifiedAt"));
        // The row's null BUCKET_DISPLAY_NAME is replaced by a fixed album name.
        assertEquals("相册", video.get("bucketName"));
        // contentUri is built from _ID 5 on the external video collection, not from the file path.
        assertEquals("content://media/external/video/media/5", video.get("contentUri"));
    }

    @Test
    public void importChannelGetsOpenedAndSharedScripts() throws Exception {
        File py = File.createTempFile("spider", ".py");
        File js = File.createTempFile("spider", ".js");
        File txt = File.createTempFile("notes", ".txt");
        // The activity launches with a VIEW intent on the .py file; the first importListenerReady
        // call returns the paths held since launch.
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(py)));
        assertEquals(Arrays.asList(py.getAbsolutePath()), ok("com.selrenix/import", "importListenerReady", null));
        // Two SEND intents arrive, but only the .js path reaches Dart; the .txt file is not
        // forwarded, as the count of two received calls below also confirms.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(js)));
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(txt)));
        DartSide.Received shared = dart.await("sharedFilesReceived", 2000);
        assertEquals("com.selrenix/import", shared.channel);
        assertEquals(Arrays.asList(js.getAbsolutePath()), shared.arguments);

        // another app shares a content URI: the script is copied under its display name
        Uri content = Uri.parse("content://other.files/7");
        FakeMediaStore.rows.clear();
        // The fake answers the display-name query with a single column, so the row holds only the
        // name; its space becomes an underscore in the copied file's name.
        FakeMediaStore.rows.add(new Object[] {"my spider.py"});
        Robolectric.setupContentProvider(FakeMediaStore.class, "other.files");
        // Supplies the bytes the activity reads when it opens the shared content URI.
        shadowOf(activity.getContentResolver()).registerInputStream(content,
                new java.io.ByteArrayInputStream("print(1)".getBytes(StandardCharsets.UTF_8)));
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, content));
        // The test idles 50 ms so the share is handled before counting. The second call to Dart
        // holds the path of the copy in the cache's incoming_local_scripts folder.
        DartSide.idle(50);
        assertEquals(2, dart.received.size());
        File copied = new File(activity.getCacheDir(), "incoming_local_scripts/my_spider.py");
        assertEquals(Arrays.asList(copied.getAbsolutePath()), dart.received.get(1).arguments);
        assertEquals("print(1)", new String(java.nio.file.Files.readAllBytes(copied.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void serviceChannelStartsAndStopsTheForegroundService() {
        start(null);
        Application app = activity.getApplication();
        // The service channel replies true and starts the service with ACTION_START. The service
        // is then driven by hand with that intent, and its foreground notification text must
        // mention port 20001.
        assertEquals(true, ok("com.selrenix/service", "startForegroundService", map("port", 20001)));
        Intent startIntent = shadowOf(app).getNextStartedService();
        assertEquals(T4ProxyForegroundService.ACTION_START, startIntent.getAction());
        ServiceController<T4ProxyForegroundService> service =
                Robolectric.buildService(T4ProxyForegroundService.class, startIntent).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(shown);
        assertTrue(shadowOf(shown).getContentText().toString().contains("20001"));

        // Stopping goes the same way: an ACTION_STOP intent makes the service stop itself and
        // leave the foreground.
        assertEquals(true, ok("com.selrenix/service", "stopForegroundService", null));
        Intent stopIntent = shadowOf(app).getNextStartedService();
        assertEquals(T4ProxyForegroundService.ACTION_STOP, stopIntent.getAction());
        service.withIntent(stopIntent).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        // killed with its process, the service is restarted as onStartCommand asked: its start intent again, or none
        int mode = Robolectric.buildService(T4ProxyForegroundService.class).create().get().onStartCommand(startIntent, 0, 1);
        T4ProxyForegroundService restarted = Robolectric.buildService(T4ProxyForegroundService.class).create().get();
        // The new instance gets START_FLAG_REDELIVERY and either the original intent or null,
        // depending on the returned mode. For the assertion to hold, it must show port 20001 in
        // both cases.
        restarted.onStartCommand(mode == Service.START_REDELIVER_INTENT ? startIntent : null, Service.START_FLAG_REDELIVERY, 1);
        assertTrue(shadowOf(shadowOf(restarted).getLastForegroundNotification()).getContentText().toString().contains("20001"));
    }

    @Test
    public void imageChannelDecodesJpegToPng() {
        start(null);
        // The input is an 8×6 solid red bitmap compressed to JPEG at quality 90; the channel takes
        // the raw bytes as its argument.
        Bitmap source = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] png = (byte[]) ok("com.selrenix/image", "decodeToPng", jpeg.toByteArray());
        // The first four bytes must be the start of the PNG signature (0x89 then "PNG"), and
        // decoding the bytes back confirms that the 8×6 size survived.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(8, decoded.getWidth());
        assertEquals(6, decoded.getHeight());
        // Empty input gets an error reply with code BAD_ARGUMENTS, not a success with empty bytes.
        MethodChannel.Reply empty = dart.call("com.selrenix/image", "decodeToPng", new byte[0]);
        assertEquals("BAD_ARGUMENTS", empty.errorCode);
    }
}
