/*
 * Builds a Flutter platform view in which a FrameLayout holds a media3 PlayerView with no
 * controller, artwork or buffering indicator, and a NativeDanmakuHost stacked on top of it. The
 * constructor finds the PlayerView's SurfaceView and adds a holder callback that reports surface
 * creation and destruction to the manager. It then gives the manager the fit mode, danmaku view,
 * surface view and player view, and binds the manager's player to the PlayerView last. dispose
 * undoes those registrations and unbinds the player. The manager is fetched from the provider at
 * every use, and each step is skipped when the provider returns null.
 */
package com.example.selrenix.exoplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.math.MathUtils;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import io.flutter.plugin.platform.PlatformView;

import kotlin.jvm.functions.Function0;

/**
 * ExoPlayer PlatformView（SurfaceView 版本）
 * 
 * 核心特点：
 * - 使用 PlayerView 的 SurfaceView 渲染
 * - 使用原生 DanmakuView（弹幕渲染）
 * - 生命周期由 Flutter PlatformView 管理
 * 
 * @param viewId 视图 ID（由 Flutter 分配）
 * @param initialVideoFitMode 画面适配模式索引
 * @param initialRenderMode 渲染模式（限制在 0..1）
 */
public final class ExoPlayerSurfacePlatformView implements PlatformView {
    /**
     * Log tag shared by the constructor, the surface callback and dispose.
     */
    private static final String TAG = "ExoPlayerSurfaceView";
    
    private final Context context;
    private final FrameLayout container;
    private final PlayerView playerView;
    /**
     * Added to the container after the PlayerView, so it draws above the video. dispose passes
     * this same instance to clearNativeDanmakuView.
     */
    private final NativeDanmakuHost danmakuView;
    private final int viewId;
    
    /**
     * Null when the PlayerView hierarchy had no SurfaceView at construction time. In that case no
     * surface callback is registered and the manager receives null as its analysis surface view.
     */
    @Nullable
    private SurfaceView videoSurfaceView;
    /**
     * True from surfaceCreated until surfaceDestroyed, and written only by the holder callback.
     */
    private boolean surfaceReady = false;

    /**
     * 初始化时从 Flutter 端传递的状态
     */
    private final int initialVideoFitMode;
    /**
     * Appears here only in the construction log, clamped to 0..1.
     */
    private final int initialRenderMode;

    /**
     * 播放器管理器提供者（由外部注入）
     */
    private final Function0<ExoPlayerManager> playerManagerProvider;

    /**
     * The steps run in order: build the views, hook the surface callback, configure the manager,
     * then bind the player. The manager's settings are in place before setPlayer connects playback
     * to this view.
     */
    public ExoPlayerSurfacePlatformView(
        Context context,
        int viewId,
        int initialVideoFitMode,
        int initialRenderMode,
        Function0<ExoPlayerManager> playerManagerProvider
    ) {
        this.context = context;
        this.viewId = viewId;
        this.initialVideoFitMode = initialVideoFitMode;
        this.initialRenderMode = initialRenderMode;
        this.playerManagerProvider = playerManagerProvider;

        // ! 创建容器
        this.container = new FrameLayout(context);

        // ! 创建 PlayerView（不使用控制器、封面和缓冲指示）
        this.playerView = new PlayerView(context);
        this.playerView.setUseController(false);
        this.playerView.setUseArtwork(false);
        this.playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        this.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        this.playerView.setShutterBackgroundColor(Color.BLACK); // * 黑色背景
        this.playerView.setKeepContentOnPlayerReset(true); // ! 播放器重置时保留最后一帧
        this.playerView.setControllerHideOnTouch(false);
        // Keeps the device screen on while this view is visible in a window.
        this.playerView.setKeepScreenOn(true);

        // ! 添加 PlayerView 到容器（填满整个容器）
        this.container.addView(
            this.playerView,
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );

        // ! 创建原生 DanmakuView（弹幕渲染），位于 PlayerView 之上
        this.danmakuView = new NativeDanmakuHost(context);
        // Both children use MATCH_PARENT, so the danmaku layer covers exactly the video area.
        this.container.addView(
            this.danmakuView,
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );

        // ! 获取 SurfaceView 的引用（用于 Surface 生命周期管理）
        this.videoSurfaceView = findSurfaceView(this.playerView);
        // The search runs once, here; a SurfaceView that the PlayerView creates later is not
        // tracked.
        if (this.videoSurfaceView != null) {
            SurfaceHolder holder = this.videoSurfaceView.getHolder();
            if (holder != null) {
                // Calls the provider when each event fires rather than at registration, so each
                // surface event reaches whichever manager is current at that moment.
                holder.addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(@NonNull SurfaceHolder holder) {
                        surfaceReady = true;
                        Log.d(TAG, "Surface 已创建 (surfaceCreated)");
                        
                        // 通知 ExoPlayerManager Surface 已准备好
                        ExoPlayerManager manager = playerManagerProvider.invoke();
                        if (manager != null) {
                            manager.onSurfaceReady();
                        }
                    }

                    @Override
                    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                        Log.d(TAG, "Surface 已变化: " + width + "x" + height);
                    }

                    @Override
                    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                        surfaceReady = false;
                        Log.d(TAG, "Surface 已销毁 (surfaceDestroyed)");
                        
                        // 通知 ExoPlayerManager Surface 已销毁
                        ExoPlayerManager manager = playerManagerProvider.invoke();
                        if (manager != null) {
                            manager.onSurfaceDestroyed();
                        }
                    }
                });
            }
        }

        // ! 先完成管理器的配置，最后再绑定播放器
        ExoPlayerManager manager = playerManagerProvider.invoke();
        // Without a manager, the PlayerView stays in the container but has no player, and nothing
        // in this class binds one later.
        if (manager != null) {
            // ! 设置画面适配模式（从初始化参数）
            manager.setVideoFitMode(initialVideoFitMode);

            // * 设置原生弹幕视图
            manager.setNativeDanmakuView(this.danmakuView);
            // ! 设置分析 SurfaceView
            manager.setAnalysisSurfaceView(this.videoSurfaceView);
            // ! 注册 PlayerView
            manager.registerPlayerView(this.playerView);
            
            // ! 最后绑定播放器到 PlayerView
            ExoPlayer player = manager.getPlayer();
            // When getPlayer returns null, the PlayerView is still registered with the manager,
            // but this class does not attempt the binding again.
            if (player != null) {
                this.playerView.setPlayer(player);
                Log.d(TAG, "PlayerView 已绑定到播放器 (HDR/杜比视界模式)");
            } else {
                // ! 播放器为空时，记录日志
                Log.d(TAG, "PlayerView 已注册，但播放器尚未创建");
            }
        } else {
            // ! 播放器管理器为空是异常情况，记录警告
            Log.w(TAG, "警告: ExoPlayerManager 为 null，无法绑定 PlayerView");
        }

        // The render mode is logged clamped to 0..1. For example, 5 logs 1 and -2 logs 0.
        Log.d(TAG, "ExoPlayer PlayerView 已创建 (renderMode=" + MathUtils.clamp(initialRenderMode, 0, 1) + ")");
    }

    /**
     * 递归查找 SurfaceView
     */
    @Nullable
    private SurfaceView findSurfaceView(@NonNull View view) {
        // Depth-first search in child order that returns the first SurfaceView found, which may be
        // the passed view itself; it returns null when the tree has none.
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                SurfaceView result = findSurfaceView(viewGroup.getChildAt(i));
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    @NonNull
    @Override
    public View getView() {
        // ! 返回容器（FrameLayout），包含 PlayerView 和 DanmakuView
        return container;
    }

    @Override
    public void dispose() {
        // Teardown runs in reverse: danmaku view, analysis surface, PlayerView registration, then
        // player. Each step asks the provider again, and setPlayer(null) runs even when every
        // lookup returns null.
        Log.d(TAG, "ExoPlayer SurfaceView 已销毁");
        // ! 清理时解绑原生弹幕视图
        ExoPlayerManager manager = playerManagerProvider.invoke();
        if (manager != null) {
            manager.clearNativeDanmakuView(this.danmakuView);
        }
        // ! 清理分析 SurfaceView 引用
        manager = playerManagerProvider.invoke();
        if (manager != null) {
            manager.setAnalysisSurfaceView(null);
        }
        // ! 取消注册 PlayerView
        manager = playerManagerProvider.invoke();
        if (manager != null) {
            manager.unregisterPlayerView(this.playerView);
        }
        // ! 解绑播放器
        this.playerView.setPlayer(null);
    }

    /**
     * These four platform-view lifecycle hooks are deliberately empty.
     */
    @Override
    @SuppressLint("NewApi")
    public void onFlutterViewAttached(@NonNull View flutterView) {
    }

    @Override
    @SuppressLint("NewApi")
    public void onFlutterViewDetached() {
    }

    @Override
    @SuppressLint("NewApi")
    public void onInputConnectionLocked() {
    }

    @Override
    @SuppressLint("NewApi")
    public void onInputConnectionUnlocked() {
    }
}
