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

import com.example.peekpro.music.DesktopLyricsService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Flutter bridge for the floating lyrics overlay. It starts, binds and stops DesktopLyricsService,
 * and pushes lyric and playback state into it.
 */
public final class DesktopLyricsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public MethodChannel channel;
    public Context context;
    public boolean isBound;
    public DesktopLyricsService service;
    public final PluginServiceConnection serviceConnection = new PluginServiceConnection(this, 0);

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.context = flutterPluginBinding.getApplicationContext();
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
            this.context = null;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("channel");
            throw null;
        }
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        String str = methodCall.method;
        if (str != null) {
            // Dispatches on hashCode first, then confirms with equals, so a colliding name still
            // falls through to notImplemented.
            switch (str.hashCode()) {
                case -1136029155:
                    if (str.equals("updateLyrics")) {
                        // Missing arguments fall back to "", 0 or false, so a partial update
                        // blanks fields rather than keeping the old values.
                        String current = (String) methodCall.argument("current");
                        if (current == null) {
                            current = "";
                        }
                        String next = (String) methodCall.argument("next");
                        if (next == null) {
                            next = "";
                        }
                        Integer num = (Integer) methodCall.argument("lineIndex");
                        int lineIndex = num != null ? num.intValue() : 0;
                        String currentWordLyric = (String) methodCall.argument("currentWordLyric");
                        if (currentWordLyric == null) {
                            currentWordLyric = "";
                        }
                        Integer num2 = (Integer) methodCall.argument("currentLineStartMs");
                        int lineStartMs = num2 != null ? num2.intValue() : 0;
                        Integer num3 = (Integer) methodCall.argument("positionMs");
                        int positionMs = num3 != null ? num3.intValue() : 0;
                        Boolean bool = (Boolean) methodCall.argument("isPlaying");
                        boolean isPlaying = bool != null ? bool.booleanValue() : false;
                        Boolean bool2 = (Boolean) methodCall.argument("wordByWordEnabled");
                        boolean enabled = bool2 != null ? bool2.booleanValue() : false;
                        DesktopLyricsService service = this.service;
                        if (service != null) {
                            // Both change flags must be computed before the assignments below, or
                            // they would always compare equal. Note that service.isPlaying holds
                            // the word-by-word flag, and play state goes to isTimerRunning.
                            boolean lineChanged = !Intrinsics.areEqual(service.primaryText, current) || !Intrinsics.areEqual(service.secondaryText, next) || service.lineIndex != lineIndex;
                            boolean karaokeChanged = !Intrinsics.areEqual(service.translationText, currentWordLyric) || service.lyricOffset != lineStartMs || service.isPlaying != enabled;
                            service.primaryText = current;
                            service.secondaryText = next;
                            service.lineIndex = lineIndex;
                            service.translationText = currentWordLyric;
                            service.lyricOffset = lineStartMs;
                            service.isPlaying = enabled;
                            // Progress restarts from positionMs at this elapsedRealtime instant.
                            // The clock is monotonic, so wall-clock changes do not skew it.
                            service.basePosition = positionMs;
                            service.startTimeMs = SystemClock.elapsedRealtime();
                            service.isTimerRunning = isPlaying;
                            ImageView imageView = service.playButton;
                            if (imageView != null) {
                                imageView.setImageResource(isPlaying ? 2131231000 : 2131231001);
                            }
                            // Word segments are parsed again only when the word lyric, line start
                            // or word-by-word flag changed. A position-only update keeps the old
                            // segments.
                            if (karaokeChanged) {
                                if (service.isPlaying && !StringsKt.isBlank(service.translationText)) {
                                    List lyricLines = new ArrayList();
                                    StringBuilder lyricContentBuffer = new StringBuilder();
                                    Regex pattern = service.lyricPattern;
                                    String input = service.translationText;
                                    if (input.length() < 0) {
                                        throw new IndexOutOfBoundsException("Start index out of bounds: 0, input length: " + input.length());
                                    }
                                    // Walks every match of the word pattern in the word-by-word lyric
                                    Iterator<MatchResult> matchIterator = pattern.findAll(input, 0).iterator();
                                    while (matchIterator.hasNext()) {
                                        MatchResult match = matchIterator.next();
                                        // Match group 3 is the word text, group 1 feeds startMs
                                        // and group 2 durationMs. A word with empty text is
                                        // skipped, and an unparsable number becomes 0.
                                        String lyric = (String) CollectionsKt.getOrNull(match.getGroupValues(), 3);
                                        if (lyric == null) {
                                            lyric = "";
                                        }
                                        if (lyric.length() == 0) {
                                            continue;
                                        }
                                        String str2 = (String) CollectionsKt.getOrNull(match.getGroupValues(), 1);
                                        int startMs = (str2 == null || StringsKt.toIntOrNull(str2) == null) ? 0 : StringsKt.toIntOrNull(str2).intValue();
                                        String str3 = (String) CollectionsKt.getOrNull(match.getGroupValues(), 2);
                                        int durationMs = (str3 == null || StringsKt.toIntOrNull(str3) == null) ? 0 : StringsKt.toIntOrNull(str3).intValue();
                                        lyricLines.add(new WordSegment(startMs, durationMs, lyric));
                                        // The concatenated words form currentLyric. For example,
                                        // matches with text "Hel" and "lo" give "Hello".
                                        lyricContentBuffer.append(lyric);
                                    }
                                    service.lyricLines = lyricLines;
                                    String lyricContent = lyricContentBuffer.toString();
                                    service.currentLyric = lyricContent;
                                    service.lastProgress = service.computeKaraokeProgress();
                                } else {
                                    service.currentLyric = "";
                                    service.lyricLines = CollectionsKt.emptyList();
                                    service.lastProgress = 0.0f;
                                }
                            }
                            // A full redraw happens only when the text changed. Otherwise only the
                            // highlight progress is repainted.
                            if (lineChanged || karaokeChanged) {
                                service.updateLyrics();
                            } else {
                                service.refreshProgress();
                            }
                            // Removing the runnable before posting keeps at most one progress loop
                            // running. Without this, repeated updates would stack loops.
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
                    if (str.equals("updateFavoriteState")) {
                        Boolean bool3 = (Boolean) methodCall.argument("isFavorite");
                        boolean isFavorite = bool3 != null ? bool3.booleanValue() : false;
                        DesktopLyricsService service = this.service;
                        if (service != null) {
                            ImageView imageView2 = service.favoriteButton;
                            if (imageView2 != null) {
                                imageView2.setImageResource(isFavorite ? 2131231013 : 2131231014);
                            }
                        }
                        result.success(null);
                        return;
                    }
                    break;
                case -683089164:
                    if (str.equals("updatePlayState")) {
                        Boolean bool4 = (Boolean) methodCall.argument("isPlaying");
                        boolean isPlaying2 = bool4 != null ? bool4.booleanValue() : false;
                        Integer num4 = (Integer) methodCall.argument("positionMs");
                        int positionMs2 = num4 != null ? num4.intValue() : 0;
                        DesktopLyricsService service = this.service;
                        if (service != null) {
                            service.isTimerRunning = isPlaying2;
                            service.basePosition = positionMs2;
                            service.startTimeMs = SystemClock.elapsedRealtime();
                            ImageView imageView3 = service.playButton;
                            if (imageView3 != null) {
                                imageView3.setImageResource(isPlaying2 ? 2131231000 : 2131231001);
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
                    if (str.equals("checkPermission")) {
                        // Reports false while detached instead of failing.
                        Context context = this.context;
                        result.success(Boolean.valueOf(context != null ? Settings.canDrawOverlays(context) : false));
                        return;
                    }
                    break;
                case 699379795:
                    // Unbinds only when a bind is recorded, then stops the service. Clearing
                    // service makes later update calls no-ops.
                    if (str.equals("stopService")) {
                        Context context = this.context;
                        if (context != null) {
                            Context currentContext = this.context;
                            if (currentContext != null && this.isBound) {
                                currentContext.unbindService(this.serviceConnection);
                                this.isBound = false;
                            }
                            context.stopService(new Intent(context, (Class<?>) DesktopLyricsService.class));
                            this.service = null;
                            Log.d("DesktopLyricsPlugin", "Service stopped");
                        }
                        result.success(null);
                        return;
                    }
                    break;
                case 746581438:
                    if (str.equals("requestPermission")) {
                        Context context = this.context;
                        // Opens the overlay settings screen only if permission is still missing.
                        // The reply is always null, so the caller must ask checkPermission again.
                        if (context != null && !Settings.canDrawOverlays(context)) {
                            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + context.getPackageName()));
                            intent.setFlags(268435456);
                            context.startActivity(intent);
                        }
                        result.success(null);
                        return;
                    }
                    break;
                case 1849706483:
                    if (str.equals("startService")) {
                        Context context = this.context;
                        if (context != null) {
                            // Without overlay permission this only logs and still replies success,
                            // so the caller cannot tell that nothing started.
                            boolean hasPermission = context != null ? Settings.canDrawOverlays(context) : false;
                            if (!hasPermission) {
                                Log.w("DesktopLyricsPlugin", "No overlay permission");
                            } else {
                                Intent intent2 = new Intent(context, (Class<?>) DesktopLyricsService.class);
                                // From API 26 a background start has to go through
                                // startForegroundService.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    context.startForegroundService(intent2);
                                } else {
                                    context.startService(intent2);
                                }
                                context.bindService(intent2, this.serviceConnection, 1);
                                Log.d("DesktopLyricsPlugin", "Service started");
                            }
                        }
                        result.success(null);
                        return;
                    }
                    break;
            }
        }
        result.notImplemented();
    }
}
