// Stand-in for nextlib's SafeFfmpegAudioRenderer (see the class comment).
package io.github.anilbeesetti.nextlib.media3ext.ffdecoder;

import android.os.Handler;

import androidx.media3.exoplayer.ForwardingRenderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;

/**
 * Stands in for SafeFfmpegAudioRenderer, which nextlib (io.github.anilbeesetti:nextlib-media3ext)
 * does not ship: the served FfmpegAudioRenderer (final there) behind a forwarding renderer. Its
 * native FFmpeg libraries load only on Android, so off a device it supports no format.
 */
public final class SafeFfmpegAudioRenderer extends ForwardingRenderer {
    public SafeFfmpegAudioRenderer(Handler eventHandler, AudioRendererEventListener eventListener, AudioSink audioSink) {
        super(new FfmpegAudioRenderer(eventHandler, eventListener, audioSink));
    }
}
