/*
 * Runs one deferred action chosen by kind, casting target and payload to the types that kind
 * expects. Some kinds reply to a Flutter Result or call a MethodChannel method, and kind 8
 * downloads a bitmap into a DanmakuView cache. Kind 7 queries video media, then posts a new
 * DispatchTask to the activity's mainHandler: kind 5 for the list, kind 6 for a SecurityException.
 * Kind 23 hands an event map to ExoPlayerManager.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.channel.ErrorReplyRunnable;
import ui.danmaku.DanmakuView;

import com.example.selrenix.MainActivity;
import com.example.selrenix.exoplayer.ExoPlayerManager;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Deferred action on two objects; {@code kind} selects which action runs. */
public final class DispatchTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object payload;

    /**
     * Argument order is target, payload, kind. A target or payload of the wrong type for its kind
     * throws ClassCastException only later, inside run.
     */
    public DispatchTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Any other kind does nothing.
        switch (this.kind) {
            case 2:
                {
                    MethodChannel channel = (MethodChannel) this.target;
                    String path = (String) this.payload;
                    try {
                        // The null callback discards Flutter's reply. Exceptions from the call are
                        // logged rather than thrown.
                        channel.invokeMethod("danmakuRefresh", path, null);
                    } catch (Exception e) {
                        app.log.AppLog.logError("\u901a\u77e5 Flutter \u5f39\u5e55\u5237\u65b0\u5931\u8d25: ", e.getMessage(),
                                "MainActivity");
                    }
                    return;
                }
            case 3:
                {
                    byte[] pngBytes = (byte[]) this.target;
                    Result result = (Result) this.payload;
                    // A null array and an empty array both count as a failed decode and get the
                    // DECODE_FAILED error.
                    if (pngBytes != null && pngBytes.length != 0) {
                        result.success(pngBytes);
                    } else {
                        result.error("DECODE_FAILED", "native image decoder failed", null);
                    }
                    return;
                }
            case 4:
                {
                    MethodChannel channel = (MethodChannel) this.target;
                    ArrayList paths = (ArrayList) this.payload;
                    channel.invokeMethod("localScriptFilesOpened", paths, null);
                    return;
                }
            case 5:
                {
                    Result result = (Result) this.target;
                    ArrayList videos = (ArrayList) this.payload;
                    result.success(videos);
                    return;
                }
            case 6:
                {
                    Result result = (Result) this.target;
                    // Only kind 7 builds this kind, with the SecurityException it caught.
                    Throwable error = (SecurityException) this.payload;
                    result.error("ALBUM_PERMISSION_DENIED", error.getMessage(), null);
                    return;
                }
            case 7:
                {
                    MainActivity activity = (MainActivity) this.target;
                    Result result = (Result) this.payload;
                    try {
                        // The query runs on whichever thread runs this task, and every reply goes
                        // back through mainHandler. SecurityException must be caught before
                        // Exception, or it would reach ErrorReplyRunnable instead of kind 6.
                        ArrayList videos = activity.queryVideoMedia();
                        activity.mainHandler.post(new DispatchTask(result, videos, 5));
                    } catch (SecurityException e) {
                        activity.mainHandler.post(new DispatchTask(result, e, 6));
                    } catch (Exception e) {
                        activity.mainHandler.post(new ErrorReplyRunnable(result, e, 1));
                    }
                    return;
                }
            case 8:
                {
                    DanmakuView view = (DanmakuView) this.target;
                    String url = (String) this.payload;
                    // The finally block always removes the URL from this set, on success, on a
                    // null bitmap or on an exception, so the URL can be requested again.
                    ConcurrentHashMap.KeySetView pending = view.pendingUrls;
                    try {
                        try (InputStream stream = new URL(url).openStream()) {
                            Bitmap bitmap = BitmapFactory.decodeStream(stream);
                            if (bitmap != null) {
                                view.bitmapCache.put(url, bitmap);
                                // Caches only a decoded bitmap and then schedules a redraw, which
                                // may be requested from a background thread.
                                view.postInvalidateOnAnimation();
                            }
                        }
                    } catch (Exception e) {} finally {
                        pending.remove(url);
                    }
                    return;
                }
            case 23:
                // Passes the manager and event map to the static deliverEvent.
                ExoPlayerManager.deliverEvent((ExoPlayerManager) this.target, (Map) this.payload);
                return;
        }
    }
}
