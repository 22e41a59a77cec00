/*
 * Bridges a Flutter method channel to the floating lyrics service. Dart calls start and stop the
 * service, check and request the draw-over-other-apps permission, and push lyric, play and
 * favorite state. That state is written straight into the held service's fields, and the service
 * is then asked to redraw or refresh its progress. The plugin owns the channel and the application
 * context from engine attach to detach, and tracks the service binding through isBound, the
 * service field and one shared connection object. Pushes that arrive while no service is held are
 * acknowledged but dropped, and unknown method names get notImplemented.
 */
package app.bridge;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;

import com.example.peekpro.R;
import com.example.peekpro.music.DesktopLyricsService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class DesktopLyricsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * ChannelActionInvoker reads this field when it runs. While it is null, those invokers throw
     * instead of sending.
     */
    public MethodChannel channel;
    /**
     * Application context rather than an activity, which is why opening the permission screen
     * needs FLAG_ACTIVITY_NEW_TASK. After detach it is null, and every call that needs it becomes
     * a no-op that still replies.
     */
    public Context context;
    /**
     * Cleared each time this class calls unbindService, so the same connection is not unbound a
     * second time by detach or stopService.
     */
    public boolean isBound;
    /**
     * Every state push is skipped while this is null, and stopService sets it back to null.
     */
    public DesktopLyricsService service;
    /**
     * One connection instance serves both bind and unbind, because unbindService must receive the
     * same object that was passed to bindService.
     */
    public final PluginServiceConnection serviceConnection = new PluginServiceConnection(this, 0);

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.context = flutterPluginBinding.getApplicationContext();
        // The channel name must match the Dart side exactly, or no calls arrive.
        MethodChannel methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.example.peekpro/desktop_lyrics");
        this.channel = methodChannel;
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        MethodChannel methodChannel = this.channel;
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
            // A still-bound service is unbound before the context goes, so the binding isn't leaked.
            if (this.isBound) {
                this.context.unbindService(this.serviceConnection);
                this.isBound = false;
            }
            // Only the context is cleared. The channel field keeps its old value.
            this.context = null;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("channel");
            throw null;
        }
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        String method = methodCall.method;
        if (method != null) {
            // The switch on hashCode only narrows the candidates. equals then confirms the name,
            // and a mismatch breaks out to notImplemented.
            switch (method.hashCode()) {
                case -1136029155:
                    if (method.equals("updateLyrics")) {
                        // Missing arguments default to an empty string, 0 or false, so a partial
                        // map still overwrites every field. For example, omitting next clears the
                        // secondary line.
                        String current = methodCall.argument("current");
                        if (current == null) {
                            current = "";
                        }
                        String next = methodCall.argument("next");
                        if (next == null) {
                            next = "";
                        }
                        Integer lineIndexValue = methodCall.argument("lineIndex");
                        int lineIndex = lineIndexValue != null ? lineIndexValue.intValue() : 0;
                        String currentWordLyric = methodCall.argument("currentWordLyric");
                        if (currentWordLyric == null) {
                            currentWordLyric = "";
                        }
                        Integer lineStartValue = methodCall.argument("currentLineStartMs");
                        int lineStartMs = lineStartValue != null ? lineStartValue.intValue() : 0;
                        Integer positionValue = methodCall.argument("positionMs");
                        int positionMs = positionValue != null ? positionValue.intValue() : 0;
                        Boolean playingValue = methodCall.argument("isPlaying");
                        boolean isPlaying = playingValue != null ? playingValue.booleanValue() : false;
                        Boolean wordByWordValue = methodCall.argument("wordByWordEnabled");
                        // The isPlaying argument drives the timer and the play icon. The
                        // word-by-word flag is what gets stored into service.isPlaying and governs
                        // the karaoke parsing below.
                        boolean enabled = wordByWordValue != null ? wordByWordValue.booleanValue() : false;
                        DesktopLyricsService service = this.service;
                        if (service != null) {
                            // lineChanged covers the visible text and line index. karaokeChanged
                            // covers the word lyric, the line start and the word-by-word flag.
                            // Position and the play argument are in neither, so a call that only
                            // moves the position ends in refreshProgress rather than updateLyrics.
                            boolean lineChanged = !Objects.equals(service.primaryText, current) || !Objects.equals(service.secondaryText, next) || service.lineIndex != lineIndex;
                            boolean karaokeChanged = !Objects.equals(service.translationText, currentWordLyric) || service.lyricOffset != lineStartMs || service.isPlaying != enabled;
                            // The writes must come after both comparisons, which read the previous
                            // values.
                            service.primaryText = current;
                            service.secondaryText = next;
                            service.lineIndex = lineIndex;
                            service.translationText = currentWordLyric;
                            service.lyricOffset = lineStartMs;
                            service.isPlaying = enabled;
                            // Each push re-anchors the position: basePosition and startTimeMs are
                            // reset together, using elapsedRealtime, which is monotonic and
                            // unaffected by wall-clock changes.
                            service.basePosition = positionMs;
                            service.startTimeMs = SystemClock.elapsedRealtime();
                            service.isTimerRunning = isPlaying;
                            ImageView playButton = service.playButton;
                            if (playButton != null) {
                                playButton.setImageResource(isPlaying ? R.drawable.ic_desktop_pause : R.drawable.ic_desktop_play);
                            }
                            if (karaokeChanged) {
                                // Segments are rebuilt only when the karaoke inputs changed and
                                // word-by-word is on with a non-blank word lyric. When the inputs
                                // changed but those conditions fail, the parsed state is reset to
                                // empty with zero progress. When they didn't change, the old
                                // segments are kept.
                                if (service.isPlaying && !StringsKt.isBlank(service.translationText)) {
                                    List lyricLines = new ArrayList();
                                    StringBuilder lyricContentBuffer = new StringBuilder();
                                    Regex pattern = service.lyricPattern;
                                    String input = service.translationText;
                                    // Walks every match of the word pattern in the word-by-word lyric
                                    Iterator<MatchResult> matchIterator = pattern.findAll(input, 0).iterator();
                                    while (matchIterator.hasNext()) {
                                        MatchResult match = matchIterator.next();
                                        // Group 3 becomes the segment text, and groups 1 and 2 its
                                        // start and duration. A match with empty text is skipped
                                        // entirely, so it adds neither a segment nor characters.
                                        String lyric = CollectionsKt.getOrNull(match.getGroupValues(), 3);
                                        if (lyric == null) {
                                            lyric = "";
                                        }
                                        if (lyric.length() == 0) {
                                            continue;
                                        }
                                        String startText = CollectionsKt.getOrNull(match.getGroupValues(), 1);
                                        // A missing or non-numeric start or duration falls back to
                                        // 0 rather than failing the line. toIntOrNull also returns
                                        // null on Int overflow, so a value such as 3000000000
                                        // becomes 0 too.
                                        int startMs = (startText == null || StringsKt.toIntOrNull(startText) == null) ? 0 : StringsKt.toIntOrNull(startText).intValue();
                                        String durationText = CollectionsKt.getOrNull(match.getGroupValues(), 2);
                                        int durationMs = (durationText == null || StringsKt.toIntOrNull(durationText) == null) ? 0 : StringsKt.toIntOrNull(durationText).intValue();
                                        lyricLines.add(new WordSegment(startMs, durationMs, lyric));
                                        // currentLyric is the concatenation of the segment texts
                                        // in match order. For example, segments "Hel" and "lo"
                                        // give "Hello".
                                        lyricContentBuffer.append(lyric);
                                    }
                                    service.lyricLines = lyricLines;
                                    service.currentLyric = lyricContentBuffer.toString();
                                    // Computed only after lyricLines and currentLyric are
                                    // replaced, so the progress reflects the new segments.
                                    service.lastProgress = service.computeKaraokeProgress();
                                } else {
                                    service.currentLyric = "";
                                    service.lyricLines = CollectionsKt.emptyList();
                                    service.lastProgress = 0.0f;
                                }
                            }
                            // A text or karaoke change redraws the lyrics through updateLyrics.
                            // Anything else only refreshes the progress drawing.
                            if (lineChanged || karaokeChanged) {
                                service.updateLyrics();
                            } else {
                                service.refreshProgress();
                            }
                            // Any queued progress callback is removed first, so repeated pushes
                            // don't stack callbacks. It is posted again only while the timer runs
                            // and karaoke is active. Otherwise the progress is drawn once at its
                            // current value.
                            service.mainHandler.removeCallbacks(service.progressRunnable);
                            if (service.isTimerRunning && service.isKaraokeActive()) {
                                service.mainHandler.post(service.progressRunnable);
                            } else {
                                service.refreshProgress();
                            }
                        }
                        result.success(null);
                        return;
                    }
                    break;
                // The favorite icon is set on service.favoriteButton. With no service bound, the state
                // is dropped and not replayed later.
                case -940772852:
                    if (method.equals("updateFavoriteState")) {
                        Boolean favoriteValue = methodCall.argument("isFavorite");
                        boolean isFavorite = favoriteValue != null ? favoriteValue.booleanValue() : false;
                        DesktopLyricsService service = this.service;
                        if (service != null) {
                            ImageView favoriteButton = service.favoriteButton;
                            if (favoriteButton != null) {
                                favoriteButton.setImageResource(isFavorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
                            }
                        }
                        result.success(null);
                        return;
                    }
                    break;
                case -683089164:
                    // Same re-anchoring and timer handling as updateLyrics, but the text and
                    // segments are left alone, so the lyric view is refreshed, never rebuilt.
                    if (method.equals("updatePlayState")) {
                        Boolean playingValue = methodCall.argument("isPlaying");
                        boolean isPlaying = playingValue != null ? playingValue.booleanValue() : false;
                        Integer positionValue = methodCall.argument("positionMs");
                        int positionMs = positionValue != null ? positionValue.intValue() : 0;
                        DesktopLyricsService service = this.service;
                        if (service != null) {
                            service.isTimerRunning = isPlaying;
                            service.basePosition = positionMs;
                            service.startTimeMs = SystemClock.elapsedRealtime();
                            ImageView playButton = service.playButton;
                            if (playButton != null) {
                                playButton.setImageResource(isPlaying ? R.drawable.ic_desktop_pause : R.drawable.ic_desktop_play);
                            }
                            service.mainHandler.removeCallbacks(service.progressRunnable);
                            if (service.isTimerRunning && service.isKaraokeActive()) {
                                service.mainHandler.post(service.progressRunnable);
                            } else {
                                service.refreshProgress();
                            }
                        }
                        result.success(null);
                        return;
                    }
                    break;
                case 686218487:
                    if (method.equals("checkPermission")) {
                        Context context = this.context;
                        // Replies false when detached instead of failing the call.
                        result.success(context != null ? Settings.canDrawOverlays(context) : false);
                        return;
                    }
                    break;
                case 699379795:
                    if (method.equals("stopService")) {
                        Context context = this.context;
                        if (context != null) {
                            // Unbinding comes before stopping because a started service that is
                            // still bound is not destroyed by stopService alone. The service
                            // reference is dropped here without waiting for any disconnect
                            // callback.
                            if (this.isBound) {
                                context.unbindService(this.serviceConnection);
                                this.isBound = false;
                            }
                            context.stopService(new Intent(context, DesktopLyricsService.class));
                            this.service = null;
                            Log.d("DesktopLyricsPlugin", "Service stopped");
                        }
                        result.success(null);
                        return;
                    }
                    break;
                case 746581438:
                    if (method.equals("requestPermission")) {
                        Context context = this.context;
                        // The system overlay settings screen opens only when permission is
                        // missing. The reply is sent at once, not after the user decides, so Dart
                        // must call checkPermission again to learn the outcome.
                        if (context != null && !Settings.canDrawOverlays(context)) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        result.success(null);
                        return;
                    }
                    break;
                case 1849706483:
                    if (method.equals("startService")) {
                        Context context = this.context;
                        if (context != null) {
                            boolean hasPermission = context != null ? Settings.canDrawOverlays(context) : false;
                            if (!hasPermission) {
                                Log.w("DesktopLyricsPlugin", "No overlay permission");
                            } else {
                                Intent intent = new Intent(context, DesktopLyricsService.class);
                                // From Android 8.0 a start from the background must go through
                                // startForegroundService, which requires the service to call
                                // startForeground soon after it starts.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    context.startForegroundService(intent);
                                } else {
                                    context.startService(intent);
                                }
                                // The bind uses the shared connection with BIND_AUTO_CREATE.
                                // Without permission nothing is started or bound, yet the call
                                // still replies success, so Dart can't tell the two outcomes apart
                                // from the result.
                                context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                                Log.d("DesktopLyricsPlugin", "Service started");
                            }
                        }
                        result.success(null);
                        return;
                    }
                    break;
            }
        }
        // Reached for unknown names, and for a hash match whose equals check fails.
        result.notImplemented();
    }
}
