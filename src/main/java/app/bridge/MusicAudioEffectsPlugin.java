package app.bridge;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;
import android.util.Log;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * Flutter bridge for BassBoost and Virtualizer on one audio session. Equalizer and
 * LoudnessEnhancer are only probed, never kept.
 */
public final class MusicAudioEffectsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public BassBoost bassBoost;
    public int bassBoostStrength;
    public MethodChannel channel;
    public boolean enabled;
    public Integer sessionId;
    public Virtualizer virtualizer;
    public int virtualizerStrength;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel it = new MethodChannel(binding.getBinaryMessenger(), "com.example.peekpro/music_audio_effects");
        this.channel = it;
        it.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel methodChannel = this.channel;
        if (methodChannel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("channel");
            throw null;
        }
        methodChannel.setMethodCallHandler(null);
        release();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Map mapOf;
        String str = call.method;
        if (str == null) {
            result.notImplemented();
            return;
        }
        switch (str) {
            case "probeSystemEffects":
                Number number = (Number) call.argument("sessionId");
                Integer sessionId = number != null ? Integer.valueOf(number.intValue()) : null;
                // A session id of 0 or less counts as no session. Without a session both probes
                // report false without trying.
                if (sessionId == null || sessionId.intValue() <= 0) {
                    sessionId = null;
                }
                if (sessionId == null) {
                    mapOf = MapsKt.mapOf(new Pair[]{new Pair("equalizerSupported", Boolean.FALSE), new Pair("loudnessEnhancerSupported", Boolean.FALSE)});
                } else {
                    boolean equalizerSupported = true;
                    boolean loudnessEnhancerSupported = true;
                    try {
                        // Each effect is created and released immediately, only to see whether it
                        // can be created. One failing does not stop the other probe.
                        new Equalizer(0, sessionId.intValue()).release();
                    } catch (Throwable throwable) {
                        Log.w("MusicAudioEffects", "Equalizer probe failed for session " + sessionId, throwable);
                        equalizerSupported = false;
                    }
                    try {
                        new LoudnessEnhancer(sessionId.intValue()).release();
                    } catch (Throwable throwable2) {
                        Log.w("MusicAudioEffects", "LoudnessEnhancer probe failed for session " + sessionId, throwable2);
                        loudnessEnhancerSupported = false;
                    }
                    mapOf = MapsKt.mapOf(new Pair[]{new Pair("equalizerSupported", Boolean.valueOf(equalizerSupported)), new Pair("loudnessEnhancerSupported", Boolean.valueOf(loudnessEnhancerSupported))});
                }
                result.success(mapOf);
                return;
            case "updateSessionId":
                Number number2 = (Number) call.argument("sessionId");
                Integer sessionId2 = number2 != null ? Integer.valueOf(number2.intValue()) : null;
                Integer sessionId3 = (sessionId2 == null || sessionId2.intValue() <= 0) ? null : sessionId2;
                // The effects are rebuilt only when the id really changes. The old ones are
                // released first because effects are tied to a session.
                if (!Intrinsics.areEqual(this.sessionId, sessionId3)) {
                    this.sessionId = sessionId3;
                    release();
                    Integer sessionId4 = this.sessionId;
                    if (sessionId4 != null) {
                        int sessionId5 = sessionId4.intValue();
                        // Each effect is created separately, so if one is unavailable the other
                        // still works. applyState then re-applies the stored settings to the new
                        // objects.
                        try {
                            this.bassBoost = new BassBoost(0, sessionId5);
                        } catch (Throwable throwable3) {
                            Log.w("MusicAudioEffects", "BassBoost unavailable for session " + sessionId5, throwable3);
                            this.bassBoost = null;
                        }
                        try {
                            this.virtualizer = new Virtualizer(0, sessionId5);
                        } catch (Throwable throwable4) {
                            Log.w("MusicAudioEffects", "Virtualizer unavailable for session " + sessionId5, throwable4);
                            this.virtualizer = null;
                        }
                    }
                    applyState();
                }
                result.success(null);
                return;
            case "applySettings":
                Boolean bool = (Boolean) call.argument("enabled");
                this.enabled = bool != null ? bool.booleanValue() : false;
                Number number3 = (Number) call.argument("bassBoostStrength");
                // Strengths are clamped to 0..1000. A missing strength
                // becomes 0, which leaves that effect disabled.
                this.bassBoostStrength = RangesKt.coerceIn(number3 != null ? number3.intValue() : 0, 0, 1000);
                Number number4 = (Number) call.argument("virtualizerStrength");
                this.virtualizerStrength = RangesKt.coerceIn(number4 != null ? number4.intValue() : 0, 0, 1000);
                applyState();
                result.success(null);
                return;
            case "release":
                // Clearing sessionId means a later updateSessionId with the same id counts as a
                // change and rebuilds the effects.
                this.sessionId = null;
                release();
                result.success(null);
                return;
            default:
                break;
        }
        result.notImplemented();
    }

    public final void applyState() {
        // An effect is on only when the master switch is on and its own strength is above 0.
        boolean bassBoostEnabled = this.enabled && this.bassBoostStrength > 0;
        boolean virtualizerEnabled = this.enabled && this.virtualizerStrength > 0;
        BassBoost bassBoost = this.bassBoost;
        if (bassBoost != null) {
            // The strength is set before enabling. A failure is logged and does not stop the other
            // effect.
            try {
                bassBoost.setStrength((short) this.bassBoostStrength);
                bassBoost.setEnabled(bassBoostEnabled);
            } catch (Throwable throwable) {
                Log.w("MusicAudioEffects", "Failed to apply BassBoost state", throwable);
            }
        }
        Virtualizer virtualizer = this.virtualizer;
        if (virtualizer != null) {
            try {
                virtualizer.setStrength((short) this.virtualizerStrength);
                virtualizer.setEnabled(virtualizerEnabled);
            } catch (Throwable throwable2) {
                Log.w("MusicAudioEffects", "Failed to apply Virtualizer state", throwable2);
            }
        }
    }

    /**
     * Fields are nulled after release so applyState skips effects that are already released.
     */
    public final void release() {
        BassBoost bassBoost = this.bassBoost;
        if (bassBoost != null) {
            bassBoost.release();
        }
        this.bassBoost = null;
        Virtualizer virtualizer = this.virtualizer;
        if (virtualizer != null) {
            virtualizer.release();
        }
        this.virtualizer = null;
    }
}
