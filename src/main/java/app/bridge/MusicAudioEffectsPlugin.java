/*
 * Applies bass boost and virtualizer effects to an audio session that Dart chooses over a method
 * channel. It can also probe whether equalizer and loudness enhancer effects can be created for a
 * session. updateSessionId recreates both effects for a new session, and applyState pushes the
 * stored enabled flag and strengths onto whichever effects exist. Settings sent before any session
 * are therefore kept in fields and applied once effects are created. Failures while creating or
 * configuring an effect are logged and leave that effect null or unchanged; the call itself still
 * replies.
 */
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
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class MusicAudioEffectsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public BassBoost bassBoost;
    /**
     * Held in 0..1000 and cast to short when applied, a cast the clamp keeps in range.
     */
    public int bassBoostStrength;
    public MethodChannel channel;
    /**
     * Master switch. Each effect is enabled only when this is true and its own strength is above
     * 0.
     */
    public boolean enabled;
    /**
     * Null means no session, and only positive IDs are stored. A change in this value is what
     * triggers recreating the effects.
     */
    public Integer sessionId;
    public Virtualizer virtualizer;
    public int virtualizerStrength;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), "com.example.peekpro/music_audio_effects");
        this.channel = channel;
        channel.setMethodCallHandler(this);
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
        Map support;
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "probeSystemEffects":
                Number sessionNumber = call.argument("sessionId");
                Integer sessionId = sessionNumber != null ? Integer.valueOf(sessionNumber.intValue()) : null;
                // Zero or negative IDs count as absent. For example, 0 reports both effects as
                // unsupported without trying to create them.
                if (sessionId == null || sessionId.intValue() <= 0) {
                    sessionId = null;
                }
                if (sessionId == null) {
                    support = MapsKt.mapOf(new Pair("equalizerSupported", Boolean.FALSE), new Pair("loudnessEnhancerSupported", Boolean.FALSE));
                } else {
                    boolean equalizerSupported = true;
                    boolean loudnessEnhancerSupported = true;
                    try {
                        // Each probe creates the effect at priority 0 and releases it at once. Any
                        // throwable marks only that effect as unsupported, and the other probe
                        // still runs.
                        new Equalizer(0, sessionId.intValue()).release();
                    } catch (Throwable throwable) {
                        Log.w("MusicAudioEffects", "Equalizer probe failed for session " + sessionId, throwable);
                        equalizerSupported = false;
                    }
                    try {
                        new LoudnessEnhancer(sessionId.intValue()).release();
                    } catch (Throwable throwable) {
                        Log.w("MusicAudioEffects", "LoudnessEnhancer probe failed for session " + sessionId, throwable);
                        loudnessEnhancerSupported = false;
                    }
                    support = MapsKt.mapOf(new Pair("equalizerSupported", equalizerSupported), new Pair("loudnessEnhancerSupported", loudnessEnhancerSupported));
                }
                result.success(support);
                return;
            case "updateSessionId":
                Number requestedNumber = call.argument("sessionId");
                Integer requestedId = requestedNumber != null ? Integer.valueOf(requestedNumber.intValue()) : null;
                Integer newSessionId = (requestedId == null || requestedId.intValue() <= 0) ? null : requestedId;
                // Sending the current ID again does nothing, so the effects aren't torn down and
                // rebuilt. Changing to null only releases the old effects.
                if (!Objects.equals(this.sessionId, newSessionId)) {
                    this.sessionId = newSessionId;
                    // release nulls both fields, so a creation that then fails leaves null instead
                    // of an effect tied to the old session.
                    release();
                    Integer activeSessionId = this.sessionId;
                    if (activeSessionId != null) {
                        int audioSession = activeSessionId.intValue();
                        try {
                            this.bassBoost = new BassBoost(0, audioSession);
                        } catch (Throwable throwable) {
                            Log.w("MusicAudioEffects", "BassBoost unavailable for session " + audioSession, throwable);
                            this.bassBoost = null;
                        }
                        try {
                            this.virtualizer = new Virtualizer(0, audioSession);
                        } catch (Throwable throwable) {
                            Log.w("MusicAudioEffects", "Virtualizer unavailable for session " + audioSession, throwable);
                            this.virtualizer = null;
                        }
                    }
                    // Reapplies the stored settings so the new effects match what Dart last sent.
                    applyState();
                }
                result.success(null);
                return;
            case "applySettings":
                Boolean enabledValue = call.argument("enabled");
                // A missing enabled argument turns the effects off.
                this.enabled = enabledValue != null ? enabledValue.booleanValue() : false;
                Number bassBoostNumber = call.argument("bassBoostStrength");
                // Strengths are clamped to 0..1000. A missing strength
                // becomes 0, which leaves that effect disabled.
                this.bassBoostStrength = RangesKt.coerceIn(bassBoostNumber != null ? bassBoostNumber.intValue() : 0, 0, 1000);
                Number virtualizerNumber = call.argument("virtualizerStrength");
                this.virtualizerStrength = RangesKt.coerceIn(virtualizerNumber != null ? virtualizerNumber.intValue() : 0, 0, 1000);
                // Takes effect at once on the current effects, if there are any.
                applyState();
                result.success(null);
                return;
            case "release":
                // Clearing sessionId means a later updateSessionId with the same ID recreates the
                // effects instead of being skipped as unchanged.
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
        // For example, enabled true with bass 0 and virtualizer 500 enables only the virtualizer.
        // Strength is still written to an effect that ends up disabled.
        boolean bassBoostEnabled = this.enabled && this.bassBoostStrength > 0;
        boolean virtualizerEnabled = this.enabled && this.virtualizerStrength > 0;
        BassBoost bassBoost = this.bassBoost;
        if (bassBoost != null) {
            try {
                // Strength is set before enabling. If either call throws, the rest of that effect
                // is skipped, and the other effect is still applied.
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
            } catch (Throwable throwable) {
                Log.w("MusicAudioEffects", "Failed to apply Virtualizer state", throwable);
            }
        }
    }

    /**
     * The fields are nulled after release, so a second call finds nothing to release.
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
