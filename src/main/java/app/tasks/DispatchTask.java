package app.tasks;

import E.b_2;

import J3.q_2;
import J3.r_2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;

import androidx.fragment.app.A_2;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.audio.AudioManagerCompat;
import androidx.media3.common.util.ConditionVariable;
import androidx.media3.common.video.SurfaceHolderFrameWriter;
import androidx.media3.exoplayer.analytics.MediaMetricsListener;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;
import androidx.media3.ui.PlayerView;

import app.channel.ErrorReplyRunnable;
import ui.danmaku.AsyncImageView;

import com.example.selrenix.MainActivity;
import com.example.selrenix.exoplayer.ExoPlayerManager;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalListeners;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.ListenableFuture;
import com.selrenix.thunder.ThunderPlugin;
import com.xunlei.downloadlib.XLTaskHelper;
import com.xunlei.downloadlib.parameter.GetTaskId;

import e.k;
import e.z_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.tika.embedder.ExternalEmbedder;
import org.apache.tika.parser.external.ExternalParser;

/** Deferred action on two objects; {@code kind} selects which action runs. */
public final class DispatchTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object payload;

    /**
     * Argument order is (target, payload, kind), unlike the field order. Types are checked only
     * when run() casts them, so a kind that does not match its objects fails later with
     * ClassCastException.
     */
    public DispatchTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        // Typed null key, used only in case 22 when the request has no state to take a key from.
        Integer nullKey = null;
        // Any kind outside 0 to 27, negative values included, falls to the default branch.
        switch (kind) {
            case 0:
                ((b_2) this.target).i((Typeface) this.payload);
                return;
            case 1:
                ExternalEmbedder.a((InputStream) this.target, (OutputStream) this.payload);
                return;
            case 2:
                {
                    r_2 target = (r_2) this.target;
                    String payload = (String) this.payload;
                    UUID widevineUuid = MainActivity.WIDEVINE_UUID;
                    try {
                        // Notification failures are caught and logged with the exception message,
                        // so this task never throws.
                        target.a("danmakuRefresh", payload, null);
                    } catch (Exception e) {
                        logging.ConcatHelper.logConcat("\u901a\u77e5 Flutter \u5f39\u5e55\u5237\u65b0\u5931\u8d25: ", e.getMessage(),
                                "MainActivity");
                    }
                    return;
                }
            case 3:
                {
                    byte[] target = (byte[]) this.target;
                    bridge.ResultCallback payload = (bridge.ResultCallback) this.payload;
                    UUID widevineUuid = MainActivity.WIDEVINE_UUID;
                    // Null and zero-length arrays both count as a failed decode. Any non-empty
                    // array is passed on unchecked.
                    if (target != null && target.length != 0) {
                        payload.success(target);
                    } else {
                        payload.error("DECODE_FAILED", "native image decoder failed", null);
                    }
                    return;
                }
            case 4:
                {
                    r_2 target = (r_2) this.target;
                    ArrayList payload = (ArrayList) this.payload;
                    UUID widevineUuid = MainActivity.WIDEVINE_UUID;
                    target.a("localScriptFilesOpened", payload, null);
                    return;
                }
            case 5:
                {
                    bridge.ResultCallback target = (bridge.ResultCallback) this.target;
                    ArrayList payload = (ArrayList) this.payload;
                    UUID widevineUuid = MainActivity.WIDEVINE_UUID;
                    target.success(payload);
                    return;
                }
            case 6:
                {
                    bridge.ResultCallback target = (bridge.ResultCallback) this.target;
                    // This cast means kind 6 accepts only a SecurityException. Any other Throwable
                    // fails before the reply is sent.
                    Throwable payload = (SecurityException) this.payload;
                    UUID widevineUuid = MainActivity.WIDEVINE_UUID;
                    target.error("ALBUM_PERMISSION_DENIED", payload.getMessage(), null);
                    return;
                }
            case 7:
                {
                    MainActivity target = (MainActivity) this.target;
                    bridge.ResultCallback payload = (bridge.ResultCallback) this.payload;
                    UUID widevineUuid = MainActivity.WIDEVINE_UUID;
                    // No result is returned from here. Each outcome is posted back through
                    // mainHandler as its own task: kind 5 for the list, kind 6 for a permission
                    // error, ErrorReplyRunnable for anything else. SecurityException must be
                    // caught before Exception, or it would reach the generic path.
                    try {
                        ArrayList list = target.queryVideoMedia();
                        target.mainHandler.post(new DispatchTask(payload, list, 5));
                    } catch (SecurityException e) {
                        target.mainHandler.post(new DispatchTask(payload, e, 6));
                    } catch (Exception e) {
                        target.mainHandler.post(new ErrorReplyRunnable(payload, e, 1));
                    }
                    return;
                }
            case 8:
                {
                    AsyncImageView target = (AsyncImageView) this.target;
                    String payload = (String) this.payload;
                    ConcurrentHashMap.KeySetView pending = target.pendingUrls;
                    // Download and decode errors are swallowed. When decodeStream returns null
                    // nothing is cached, so a later request tries again.
                    try {
                        // Try-with-resources closes the stream even when decoding throws.
                        try (InputStream stream = new URL(payload).openStream()) {
                            Bitmap bitmap = BitmapFactory.decodeStream(stream);
                            if (bitmap != null) {
                                target.bitmapCache.put(payload, bitmap);
                                // Schedules a redraw on the next frame. The call can be made off
                                // the UI thread.
                                target.postInvalidateOnAnimation();
                            }
                        }
                    } catch (Exception e) {} finally {
                        // Removal runs in finally so the URL is never left pending, whatever the
                        // outcome. A URL still in the set could be blocked from a new request.
                        pending.remove(payload);
                    }
                    return;
                }
            case 9:
                {
                    bridge.ResultCallback target = (bridge.ResultCallback) this.target;
                    Object payload = this.payload;
                    ((bridge.ResultCallback) target.delegate).success(payload);
                    return;
                }
            case 10:
                ThunderPlugin.replyParseResult((q_2) this.target, (ArrayList) this.payload);
                return;
            case 11:
                SimpleBasePlayer.Q((SimpleBasePlayer) this.target, (ListenableFuture) this.payload);
                return;
            case 12:
                AudioManagerCompat.a((Context) this.target, (ConditionVariable) this.payload);
                return;
            case 13:
                SurfaceHolderFrameWriter.a((SurfaceHolderFrameWriter) this.target, (IOException) this.payload);
                return;
            case 14:
                MediaMetricsListener.d((MediaMetricsListener) this.target, (TrackChangeEvent) this.payload);
                return;
            case 15:
                MediaMetricsListener.c((MediaMetricsListener) this.target, (NetworkEvent) this.payload);
                return;
            case 16:
                MediaMetricsListener.a((MediaMetricsListener) this.target, (PlaybackErrorEvent) this.payload);
                return;
            case 17:
                MediaMetricsListener.b((MediaMetricsListener) this.target, (PlaybackMetrics) this.payload);
                return;
            case 18:
                MediaMetricsListener.e((MediaMetricsListener) this.target, (PlaybackStateEvent) this.payload);
                return;
            case 19:
                SphericalGLSurfaceView.b((SphericalGLSurfaceView) this.target, (SurfaceTexture) this.payload);
                return;
            case 20:
                PlayerView.a((PlayerView) this.target, (Bitmap) this.payload);
                return;
            case 21:
                {
                    requests.QueuedRequest target = (requests.QueuedRequest) this.target;
                    requests.RequestState payload = (requests.RequestState) this.payload;
                    // Acts as a null check, so a null target fails before cancelAction runs.
                    target.getClass();
                    // Order matters: the old action is cancelled, then state is replaced, so
                    // onComplete already sees the new state.
                    payload.cancelAction.run();
                    target.state = payload;
                    target.onComplete.run();
                    return;
                }
            case 22:
                {
                    bridge.RequestQueue target = (bridge.RequestQueue) this.target;
                    requests.QueuedRequest payload = (requests.QueuedRequest) this.payload;
                    // Everything below holds the queue's lock, so the pending, active and index
                    // collections change together.
                    synchronized (target) {
                        // The snapshot is taken before payload is added. The loop below then
                        // processes only requests that were already active, and never payload a
                        // second time.
                        HashSet snapshot = new HashSet<>((HashSet) target.activeRequests);
                        ((HashSet) target.pendingRequests).remove(payload);
                        ((HashSet) target.activeRequests).add(payload);
                        requests.RequestState requestState = payload.state;
                        requests.RequestHolder holder;
                        // The index entry is dropped only when there is no holder or its policy is
                        // not reusable. Reusable requests keep their key mapped.
                        if (requestState == null || (holder = requestState.holder) == null || !((requests.RequestPolicy) holder.policy).isReusable()) {
                            requests.RequestState currentState = payload.state;
                            if ((currentState != null ? currentState.key() : null) != null) {
                                HashMap index = (HashMap) target.requestIndex;
                                requests.RequestState lookupState = payload.state;
                                index.remove(lookupState != null ? lookupState.key() : nullKey);
                            }
                        }
                        // The newly activated request is processed first, then the earlier active
                        // ones.
                        target.process(payload);
                        for (requests.QueuedRequest queued : (HashSet<requests.QueuedRequest>) snapshot) {
                            target.process(queued);
                        }
                    }
                    return;
                }
            case 23:
                ExoPlayerManager.sendEvent2((ExoPlayerManager) this.target, (Map) this.payload);
                return;
            case 24:
                RemovalListeners.a((RemovalListener) this.target, (RemovalNotification) this.payload);
                return;
            case 25:
                XLTaskHelper.a((XLTaskHelper) this.target, (GetTaskId) this.payload);
                return;
            case 26:
                {
                    k target = (A_2) this.target;
                    z_2 payload = (z_2) this.payload;
                    target.getLifecycle().a(new N.o_2(payload, target, 1));
                    return;
                }
            case 27:
                {
                    runner.ReleasableRunner target = (runner.ReleasableRunner) this.target;
                    Runnable payload = (Runnable) this.payload;
                    // Null check on target before the runnable runs.
                    target.getClass();
                    try {
                        payload.run();
                    } finally {
                        // Release happens even if the runnable throws. The exception still
                        // propagates to the caller.
                        target.release();
                    }
                    return;
                }
            // Any kind not handled above ends here.
            default:
                ExternalParser.b((Process) this.target, (InputStream) this.payload);
                return;
        }
    }
}
