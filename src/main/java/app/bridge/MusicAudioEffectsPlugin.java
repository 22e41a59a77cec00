package app.bridge;

import J3.q_2;
import J3.r_2;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;
import android.util.Log;

import java.util.Map;

/**
 * Flutter bridge for BassBoost and Virtualizer on one audio session. Equalizer and
 * LoudnessEnhancer are only probed, never kept.
 */
public final class MusicAudioEffectsPlugin implements F3.c_2, J3.p_2 {
    public BassBoost bassBoost;
    public int bassBoostStrength;
    public r_2 channel;
    public boolean enabled;
    public Integer sessionId;
    public Virtualizer virtualizer;
    public int virtualizerStrength;

    @Override
    public void onAttachedToEngine(F3.b_2 binding) {
        r_2 it = new r_2(binding.c, "com.example.peekpro/music_audio_effects");
        this.channel = it;
        it.b(this);
    }

    @Override
    public void onDetachedFromEngine(F3.b_2 binding) {
        r_2 methodChannel = this.channel;
        if (methodChannel == null) {
            l4.g_2.h("channel");
            throw null;
        }
        methodChannel.b(null);
        release();
    }

    @Override
    public void onMethodCall(J3.o_2 call, q_2 result) {
        Map mapOf;
        String str = call.a;
        if (str == null) {
            ((I3.l) result).notImplemented();
            return;
        }
        switch (str) {
            case "probeSystemEffects":
                Number number = (Number) call.a("sessionId");
                Integer sessionId = number != null ? Integer.valueOf(number.intValue()) : null;
                // A session id of 0 or less counts as no session. Without a session both probes
                // report false without trying.
                if (sessionId == null || sessionId.intValue() <= 0) {
                    sessionId = null;
                }
                if (sessionId == null) {
                    mapOf = a4.x_2.d(new Z3.c_2[]{new Z3.c_2("equalizerSupported", Boolean.FALSE), new Z3.c_2("loudnessEnhancerSupported", Boolean.FALSE)});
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
                    mapOf = a4.x_2.d(new Z3.c_2[]{new Z3.c_2("equalizerSupported", Boolean.valueOf(equalizerSupported)), new Z3.c_2("loudnessEnhancerSupported", Boolean.valueOf(loudnessEnhancerSupported))});
                }
                ((I3.l) result).success(mapOf);
                return;
            case "updateSessionId":
                Number number2 = (Number) call.a("sessionId");
                Integer sessionId2 = number2 != null ? Integer.valueOf(number2.intValue()) : null;
                Integer sessionId3 = (sessionId2 == null || sessionId2.intValue() <= 0) ? null : sessionId2;
                // The effects are rebuilt only when the id really changes. The old ones are
                // released first because effects are tied to a session.
                if (!l4.g_2.a(this.sessionId, sessionId3)) {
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
                ((I3.l) result).success(null);
                return;
            case "applySettings":
                Boolean bool = (Boolean) call.a("enabled");
                this.enabled = bool != null ? bool.booleanValue() : false;
                Number number3 = (Number) call.a("bassBoostStrength");
                // Strengths pass through N1.A4.b with bounds 0 and 1000. A missing strength
                // becomes 0, which leaves that effect disabled.
                this.bassBoostStrength = N1.A4.b(number3 != null ? number3.intValue() : 0, 0, 1000);
                Number number4 = (Number) call.a("virtualizerStrength");
                this.virtualizerStrength = N1.A4.b(number4 != null ? number4.intValue() : 0, 0, 1000);
                applyState();
                ((I3.l) result).success(null);
                return;
            case "release":
                // Clearing sessionId means a later updateSessionId with the same id counts as a
                // change and rebuilds the effects.
                this.sessionId = null;
                release();
                ((I3.l) result).success(null);
                return;
            default:
                break;
        }
        ((I3.l) result).notImplemented();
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
