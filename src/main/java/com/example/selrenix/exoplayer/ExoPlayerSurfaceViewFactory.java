package com.example.selrenix.exoplayer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

import kotlin.jvm.functions.Function0;

/**
 * ExoPlayer SurfaceView 工厂
 * 
 * 用于创建 ExoPlayerSurfacePlatformView 实例
 * 
 * @param playerManagerProvider 播放器管理器提供者（用于绑定播放器到 PlayerView）
 */
public final class ExoPlayerSurfaceViewFactory extends PlatformViewFactory {
    @NonNull
    private final Function0<ExoPlayerManager> playerManagerProvider;

    /**
     * 构造函数
     * 
     * @param playerManagerProvider 播放器管理器提供者（用于绑定播放器到 PlayerView）
     */
    public ExoPlayerSurfaceViewFactory(@NonNull Function0<ExoPlayerManager> playerManagerProvider) {
        // StandardMessageCodec decodes the creation arguments, so a Dart int can arrive as Integer
        // or Long. Both are read through Number below.
        super(StandardMessageCodec.INSTANCE);
        this.playerManagerProvider = playerManagerProvider;
    }

    /**
     * 创建 PlatformView 实例
     * 
     * @param context Android Context
     * @param viewId 视图 ID（由 Flutter 分配）
     * @param args 传递的参数（可以是 Map，包含 videoFitIndex、renderMode 等）
     * @return PlatformView 实例
     */
    @Override
    @NonNull
    public PlatformView create(@NonNull Context context, int viewId, @Nullable Object args) {
        // ! 从 args 中提取状态参数（如果提供）
        Map<?, ?> creationParams = (args instanceof Map) ? (Map<?, ?>) args : null;
        // * 画面适配索引，可选
        Object videoFitIndexValue = (creationParams != null) ? 
            creationParams.get("videoFitIndex") : 
            null;
        // A missing key, a non-Map args object or a non-Number value such as a string all fall
        // back to 0. No range check happens here. The render mode is clamped later, but the fit
        // mode is passed through unchanged.
        Number videoFitIndexNum = (videoFitIndexValue instanceof Number) ? 
            (Number) videoFitIndexValue : 
            null;
        // * 如果未提供，使用默认值 0
        int initialVideoFitMode = (videoFitIndexNum != null) ? videoFitIndexNum.intValue() : 0;
        
        // * 渲染模式，可选
        Object renderModeValue = (creationParams != null) ? 
            creationParams.get("renderMode") : 
            null;
        Number renderModeNum = (renderModeValue instanceof Number) ? 
            (Number) renderModeValue : 
            null;
        // * 如果未提供，使用默认值 0
        int initialRenderMode = (renderModeNum != null) ? renderModeNum.intValue() : 0;
        
        // ! 传递播放器管理器提供者到 PlatformView，用于绑定播放器到 SurfaceView 的 PlayerView
        return new ExoPlayerSurfacePlatformView(
            context, 
            viewId, 
            initialVideoFitMode, 
            initialRenderMode, 
            playerManagerProvider
        );
    }
}
