/*
 * Extends media3's DefaultRenderersFactory so that, after the default audio renderers are built, a
 * SafeFfmpegAudioRenderer sharing the same event handler, listener and audio sink is inserted into
 * the list. Nothing is inserted when extension renderers are turned off. Its position depends on
 * the extension renderer mode.
 */
package com.example.selrenix.exoplayer;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.SafeFfmpegAudioRenderer;

import java.util.ArrayList;

/**
 * ! 自定义的 RenderersFactory：在音频渲染器列表里手动插入 SafeFfmpegAudioRenderer
 */
public final class IsoAudioRenderersFactory extends DefaultRenderersFactory {

    private static final String TAG = "IsoAudioRenderersFactory";

    public IsoAudioRenderersFactory(@NonNull Context context) {
        super(context);
    }

    @Override
    public void buildAudioRenderers(
        @NonNull Context context,
        int extensionRendererMode,
        @NonNull MediaCodecSelector mediaCodecSelector,
        boolean enableDecoderFallback,
        @NonNull AudioSink audioSink,
        @NonNull Handler eventHandler,
        @NonNull AudioRendererEventListener eventListener,
        @NonNull ArrayList<Renderer> out
    ) {
        // * 先构建默认的音频渲染器，后续再插入我们的 FFmpeg 音频渲染器
        super.buildAudioRenderers(
            context,
            extensionRendererMode,
            mediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out
        );

        // In OFF mode the list stays exactly as the default factory built it.
        if (extensionRendererMode == DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF) {
            // ! 禁用扩展渲染器时，不要插入我们的自定义 FFmpeg 音轨
            return;
        }

        // 默认插在末尾；PREFER 模式下插在最后一个渲染器之前
        int targetIndex = out.size();
        // Example: three default renderers give targetIndex 3, so ON mode appends at the end,
        // while PREFER mode lowers the index to 2 and places the FFmpeg renderer just before the
        // last renderer.
        if (extensionRendererMode == DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER) {
            targetIndex--;
        }

        try {
            // ! 直接构造 SafeFfmpegAudioRenderer
            out.add(targetIndex, new SafeFfmpegAudioRenderer(eventHandler, eventListener, audioSink));
            Log.i(TAG, "Loaded ISO SafeFfmpegAudioRenderer.");
        } catch (Exception exception) {
            // A construction failure propagates as a RuntimeException, so renderer building fails
            // rather than continuing without the FFmpeg renderer.
            throw new RuntimeException("Error instantiating ISO FFmpeg audio extension", exception);
        }
    }
}
