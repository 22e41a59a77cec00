package com.example.selrenix.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.extractor.ts.TsExtractor
import androidx.media3.ui.PlayerView
import danmaku.DanmakuController
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

class ExoPlayerManager(private val context: Context) {
    
    private var player: ExoPlayer? = null
    private var pendingPlayerView: PlayerView? = null
    private var trackSelector: DefaultTrackSelector? = null
    private val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
    private val handler = Handler(Looper.getMainLooper())
    private val externalSubtitles: MutableList<MediaItem.SubtitleConfiguration> = mutableListOf()
    private val nativeDanmakuController: DanmakuController
    private val headerInterceptor: HeaderInterceptor
    private val networkSpeedListener: TransferListener
    private var isoSubtitleLanguagesByTrackId: Map<Int, String> = emptyMap()
    private var isoAudioLanguagesByTrackId: Map<Int, String> = emptyMap()
    private var isoTrackSnapshotLoggedForCurrentSource = false
    private var preferFfmpegAudioForCurrentSource = false
    private var ffmpegAudioRecoveryUsedForCurrentSource = false
    private var preserveIsoAudioRecoveryOnNextInitialize = false
    internal var forcedMimeType: String? = null  // 强制指定的 MimeType（用于自动重试）
    private var retryCount = 0  // 重试计数
    private var surfaceReady: Boolean = false  // Surface 就绪标志
    private var pendingMediaItem: MediaItem? = null  // surface ready 前的暂存 MediaItem

    // 保存最后一次调用 initialize 的参数（用于重试）
    private var lastHeaders: Map<String, String>? = null
    private var lastAutoPlay: Boolean = true
    private var lastAllowInsecureSSL: Boolean = false
    private var lastExpandBuffer: Boolean = false
    private var lastIsLive: Boolean = false
    private var currentUrl: String? = null
    private var currentIsLiveStream: Boolean = false
    private var lastDrmConfig: Map<String, Any>? = null
    private var liveEndRecoveryCount = 0
    private var liveEndRecoveryRunnable: Runnable? = null

    /**
     * 初始化播放器
     */
    fun initialize(
        url: String,
        headers: Map<String, String>,
        autoPlay: Boolean,
        allowInsecureSSL: Boolean,
        expandBuffer: Boolean,
        isLive: Boolean,
        drmConfig: Map<String, Any>?
    ) {
        // A retry keeps the per-source state (language maps, external subtitles, snapshot flag)
        // only when retryCount > 0 and the URL is unchanged. Any other URL is treated as a new
        // source and drops the retry state.
        val isRetryingSameUrl = retryCount > 0 && currentUrl == url
        if (retryCount > 0 && !isRetryingSameUrl) {
            Log.d("ExoPlayerManager", "检测到外部切换新地址，清理上一个源的重试状态 (oldUrl=$currentUrl, newUrl=$url)")
            retryCount = 0
            forcedMimeType = null
        }
        // An explicit drmConfig always wins. A null one falls back to the previous config only
        // while retrying the same URL; a new source with null gets no DRM.
        val effectiveDrmConfig = drmConfig ?: if (isRetryingSameUrl) lastDrmConfig else null
        val effectiveIsLive = resolveLiveStreamFlag(url, isLive)
        val isNativeMpvIso = isNativeMpvIsoVirtualUrl(url)
        val isNativeIso = isNativeExoIsoImageUrl(url)
        val isIsoStream = isNativeMpvIso || isNativeIso
        val preferExtensionAudioForIso = shouldPreferFfmpegAudioForIso(url)
        // The preserve flag is read and cleared before anything else, so it affects only this one
        // initialize call, whichever branch follows.
        val preserveOnInitialize = preserveIsoAudioRecoveryOnNextInitialize
        preserveIsoAudioRecoveryOnNextInitialize = false
        // The FFmpeg audio preference is reset only on a fresh load (retryCount is 0), and not
        // when the one-shot preserve flag was set for this same URL. This lets a switch to FFmpeg
        // audio made during recovery survive a re-initialize of the same ISO source.
        if (retryCount == 0 && (!preserveOnInitialize || currentUrl != url)) {
            preferFfmpegAudioForCurrentSource = preferExtensionAudioForIso
            ffmpegAudioRecoveryUsedForCurrentSource = false
        }
        Log.d(
            "ExoPlayerManager",
            "初始化播放器: $url (retryCount=$retryCount, forcedMimeType=$forcedMimeType, requestedLive=$isLive, resolvedLive=$effectiveIsLive, nativeIsoVirtual=$isNativeMpvIso, nativeExoIso=$isNativeIso, drm=${describeDrmConfigForLog(effectiveDrmConfig)}, preferFfmpegAudio=$preferFfmpegAudioForCurrentSource)"
        )

        // 如果不是重试当前地址，才释放旧播放器
        if (!isRetryingSameUrl) {
            // 释放旧播放器
            disposePlayer()
            // currentUrl changes only here, so the same-URL check above compares against the last
            // source that was really loaded.
            currentUrl = url
            isoSubtitleLanguagesByTrackId = parseIsoTrackLanguageOverrides(url, "sub_lang")
            isoAudioLanguagesByTrackId = parseIsoTrackLanguageOverrides(url, "audio_lang")
            if (isoSubtitleLanguagesByTrackId.isNotEmpty()) {
                Log.d("ExoPlayerManager", "ISO 字幕语言映射: $isoSubtitleLanguagesByTrackId")
            }
            if (isoAudioLanguagesByTrackId.isNotEmpty()) {
                Log.d("ExoPlayerManager", "ISO 音轨语言映射: $isoAudioLanguagesByTrackId")
            }
            isoTrackSnapshotLoggedForCurrentSource = false
            externalSubtitles.clear()
        }

        // 保存参数（用于重试，无论是否重试当前地址都需要更新）
        lastHeaders = headers
        lastAutoPlay = autoPlay
        lastAllowInsecureSSL = allowInsecureSSL
        lastExpandBuffer = expandBuffer
        lastIsLive = effectiveIsLive
        lastDrmConfig = effectiveDrmConfig
        currentIsLiveStream = effectiveIsLive
        liveEndRecoveryCount = 0
        // Remove any queued live-end recovery before building the new player, so a stale runnable
        // cannot act on it. The recovery count restarts at zero for every initialize, retries
        // included.
        liveEndRecoveryRunnable?.let { handler.removeCallbacks(it) }
        liveEndRecoveryRunnable = null

        // 创建 TrackSelector
        val preferHighestBitrate = shouldPreferHighestBitrate(url)
        // Tunneling and metadata tracks are off only for ISO virtual streams. Bitrate, channel and
        // size caps are lifted for every source.
        trackSelector = DefaultTrackSelector(context).apply {
            val builder = buildUponParameters()
            setParameters(
                builder
                    .setTunnelingEnabled(!isIsoStream)  // ISO 虚拟流不启用 tunneling
                    .setMaxAudioChannelCount(Int.MAX_VALUE)
                    .setMaxAudioBitrate(Int.MAX_VALUE)
                    .setMaxVideoBitrate(Int.MAX_VALUE)
                    .setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
                    .setForceHighestSupportedBitrate(preferHighestBitrate)
                    .setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_METADATA, isIsoStream)
            )
        }
        Log.d(
            "ExoPlayerManager",
            "TrackSelector bitrate policy: preferHighestBitrate=$preferHighestBitrate, metadataDisabled=$isIsoStream, preferFfmpegAudio=${isIsoStream && preferFfmpegAudioForCurrentSource}"
        )

        val renderersFactory = if (isIsoStream) {
            val extensionMode = if (preferFfmpegAudioForCurrentSource) {
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
            } else {
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
            }
            // The renderers factory follows the extension mode: IsoAudioRenderersFactory only when
            // FFmpeg audio is preferred, otherwise DefaultRenderersFactory with extensions off.
            val factory = if (extensionMode == DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON) {
                IsoAudioRenderersFactory(context)
            } else {
                DefaultRenderersFactory(context)
            }
            factory.apply {
                setEnableDecoderFallback(true)
                setExtensionRendererMode(extensionMode)
            }
            Log.d(
                "ExoPlayerManager",
                if (extensionMode == DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON) {
                    "ISO 虚拟流启用 FFmpeg 音频扩展，视频仍使用系统 renderer"
                } else {
                    "ISO 虚拟流首轮使用系统音频 renderer"
                }
            )
            factory
        } else {
            NextRenderersFactory(context).apply {
                setEnableDecoderFallback(true)
                setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            }.also {
                Log.d("ExoPlayerManager", "常规流使用 NextLib FFmpeg 扩展音频 renderer")
            }
        }

        // Every transfer callback goes first to the bandwidth meter and then to the network speed
        // listener, so both see the same sequence of events.
        val transferListener = object : TransferListener {
            override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                bandwidthMeter.onTransferInitializing(source, dataSpec, isNetwork)
                networkSpeedListener.onTransferInitializing(source, dataSpec, isNetwork)
            }
            override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                bandwidthMeter.onTransferStart(source, dataSpec, isNetwork)
                networkSpeedListener.onTransferStart(source, dataSpec, isNetwork)
            }
            override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
                bandwidthMeter.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred)
                networkSpeedListener.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred)
            }
            override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                bandwidthMeter.onTransferEnd(source, dataSpec, isNetwork)
                networkSpeedListener.onTransferEnd(source, dataSpec, isNetwork)
            }
        }

        // An empty map skips setHeaders, so the interceptor keeps whatever headers it held before.
        // The same headers are also sent as default request properties below.
        if (headers.isNotEmpty()) {
            headerInterceptor.setHeaders(headers)
            Log.d("ExoPlayerManager", "已设置 ${headers.size} 个全局认证 header")
        }
        
        // 创建 OkHttp 客户端
        val okHttpClient = createOkHttpClient(allowInsecureSSL)
        
        // 创建 OkHttpDataSource Factory
        val okHttpDataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
            .setDefaultRequestProperties(headers)
            .setTransferListener(transferListener)

        // 创建基础数据源工厂
        val baseDataSourceFactory = DefaultDataSource.Factory(context, okHttpDataSourceFactory)
        // Live and ISO bypass ExoPlayerCache. For live, a cached window could make playback end
        // early; ISO reads ranges straight from the source.
        val skipCacheForIso = isIsoStream
        val skipCacheForLive = effectiveIsLive
        val dataSourceFactory = when {
            // 直播流和 ISO 播放不使用磁盘缓存
            skipCacheForLive || skipCacheForIso -> {
                if (skipCacheForIso) {
                    Log.d("ExoPlayerManager", "ISO 播放已禁用 Exo 写缓存，直接走 Range 读取")
                } else {
                    Log.d("ExoPlayerManager", "直播流已禁用缓存，避免播放窗口被缓存后提前结束")
                }
                baseDataSourceFactory
            }
            else -> ExoPlayerCache.buildDataSourceFactory(context, baseDataSourceFactory)
        }
        // Only the MPV ISO virtual URL gets multi-PMT mode, the first flag value and resilient
        // parsing. Every other source uses single-PMT mode with the second flag value.
        val tsFlags = if (isNativeMpvIso) 24 or (1 shl 6) else 8 or (1 shl 6)
        val tsMode = if (isNativeMpvIso) TsExtractor.MODE_MULTI_PMT else TsExtractor.MODE_SINGLE_PMT

        val timestampSearchBytes = 1128000

        val extractorsFactory = buildTsExtractorsFactory(
            mode = tsMode,
            flags = tsFlags,
            resilientParsing = isNativeMpvIso,
            timestampSearchBytes = timestampSearchBytes
        )

        Log.d("ExoPlayerManager", "TsExtractor mode=$tsMode flags=$tsFlags")

        // ISO sources always get the enlarged buffer, even when expandBuffer is false.
        val shouldIncreaseBuffer = expandBuffer || skipCacheForIso
        val loadControl = if (expandBuffer || skipCacheForIso) {
            // 启用突破缓存限制或 ISO 虚拟流时增大缓冲
            val minBufferMs = if (skipCacheForIso) 30_000 else 15_000
            val maxBufferMs = if (skipCacheForIso) 1_800_000 else 600_000
            val bufferForPlaybackMs = if (skipCacheForIso) 1_000 else 1_200
            val bufferForPlaybackRebufferMs = if (skipCacheForIso) 1_500 else 2_000
            // 768 * 1024 * 1024 = 805,306,368 bytes, which still fits in Int. The log divides by
            // 1_048_576 and prints 768MB, or 192MB when only expandBuffer is set.
            val targetBufferBytes = if (skipCacheForIso) 768 * 1024 * 1024 else 192 * 1024 * 1024
            Log.d("ExoPlayerManager", "LoadControl buffer config: expand=$shouldIncreaseBuffer, isoAggressive=$skipCacheForIso, min=${minBufferMs}ms, max=${maxBufferMs}ms, playback=${bufferForPlaybackMs}ms, rebuffer=${bufferForPlaybackRebufferMs}ms, target=${targetBufferBytes / 1_048_576}MB")
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    minBufferMs,
                    maxBufferMs,
                    bufferForPlaybackMs,
                    bufferForPlaybackRebufferMs
                )
                .setTargetBufferBytes(targetBufferBytes)
                .setPrioritizeTimeOverSizeThresholds(!skipCacheForIso)
                .setBackBuffer(10_000, true)
                .build()
        } else {
            // 默认缓冲，播放阈值 1.5s
            val minBufferMs = 8_000
            val maxBufferMs = 180_000
            val bufferForPlaybackMs = 1_500
            val bufferForPlaybackRebufferMs = 2_500
            val targetBufferBytes = 48 * 1024 * 1024
            Log.d("ExoPlayerManager", "LoadControl buffer config: expand=$shouldIncreaseBuffer, isoAggressive=$skipCacheForIso, min=${minBufferMs}ms, max=${maxBufferMs}ms, playback=${bufferForPlaybackMs}ms, rebuffer=${bufferForPlaybackRebufferMs}ms, target=${targetBufferBytes / 1_048_576}MB")
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    minBufferMs,
                    maxBufferMs,
                    bufferForPlaybackMs,
                    bufferForPlaybackRebufferMs
                )
                .setTargetBufferBytes(targetBufferBytes)
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(10_000, true)
                .build()
        }
        
        // trackSelector was assigned a few lines above, so the non-null assertion holds.
        player = ExoPlayer.Builder(context, renderersFactory)
            .setTrackSelector(trackSelector!!)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)
            )
            .setLoadControl(loadControl)
            .setAudioAttributes(getAudioAttributes(), true)
            .setHandleAudioBecomingNoisy(true)
            .build().also {
                // Each newly built player is handed to the danmaku controller, which otherwise
                // keeps the previous instance.
                nativeDanmakuController.setPlayer(it)
                // ISO 虚拟流：使用 CLOSEST_SYNC seek，减少大跨度跳转时的追帧读数据
                if (skipCacheForIso) {
                    it.setSeekParameters(SeekParameters.CLOSEST_SYNC)
                    Log.d("ExoPlayerManager", "ISO 播放使用 CLOSEST_SYNC seek，减少大跨度跳转时的追帧读数据")
                }
            }
        
        // 连接 PlayerView（如果已注册）
        if (pendingPlayerView != null) {
            pendingPlayerView?.player = player
            Log.d("ExoPlayerManager", "播放器创建后自动绑定 PlayerView (pendingPlayerView存在)")
        } else {
            Log.w("ExoPlayerManager", "警告: 播放器创建时 pendingPlayerView 为 null，视频可能无法渲染！请确保 SurfaceView 已创建")
        }
        
        // 添加播放器监听器
        player?.addListener(InitializeListener(this))
        
        // 开始更新播放位置
        startPositionUpdates()
        
        // 准备播放
        val mediaItem = buildMediaItem(url, effectiveDrmConfig)
        // The native ISO source is used only while no MIME type is forced. A retry that sets
        // forcedMimeType falls through to the explicit TS source or the plain MediaItem path.
        val shouldUseNativeIsoSource = isNativeExoIsoImageUrl(url) && forcedMimeType == null
        val shouldUseExplicitTsSource = shouldUseExplicitTsMediaSource(url)

        Log.d(
            "ExoPlayerManager",
            "开始播放媒体 (pendingPlayerView=${pendingPlayerView != null}, autoPlay=$autoPlay, useNativeIsoSource=$shouldUseNativeIsoSource, useExplicitTsSource=$shouldUseExplicitTsSource)"
        )
        Log.d("ExoPlayerManager", "MediaItem URI: ${mediaItem.localConfiguration?.uri}")
        Log.d("ExoPlayerManager", "MediaItem MimeType: ${mediaItem.localConfiguration?.mimeType}")

        // The order matters: native ISO, then explicit TS, then setMediaItem. A URL matching
        // several rules gets the first match.
        if (shouldUseNativeIsoSource) {
            val mediaSource = buildNativeIsoMediaSource(
                mediaItem = mediaItem,
                dataSourceFactory = dataSourceFactory
            )
            player?.setMediaSource(mediaSource)
        } else if (shouldUseExplicitTsSource) {
            // 显式使用 TS 提取器构建 MediaSource
            val mediaSource = buildProgressiveTsMediaSource(
                mediaItem = mediaItem,
                dataSourceFactory = dataSourceFactory,
                extractorsFactory = extractorsFactory
            )
            player?.setMediaSource(mediaSource)
        } else {
            player?.setMediaItem(mediaItem)
        }
        // prepare runs before play, and play only when autoPlay is set. Otherwise the player stays
        // paused once prepared.
        player?.prepare()
        
        if (autoPlay) {
            player?.play()
        }
        // The media was set directly above, so any earlier staged item is discarded and a later
        // surface-ready callback will not load it again.
        pendingMediaItem = null  // 清空暂存的 MediaItem，防止 surface ready 回调重复处理
    }
    
    /**
     * Surface 就绪后恢复播放
     */
    fun onSurfaceReady() {
        surfaceReady = true
        Log.d("ExoPlayerManager", "onSurfaceReady: Surface 真正就绪")
        val currentPlayer = player
        // Surface 就绪后重新绑定 PlayerView
        if (pendingPlayerView != null && currentPlayer != null && pendingPlayerView?.player != currentPlayer) {
            pendingPlayerView?.player = currentPlayer
            Log.d("ExoPlayerManager", "Surface ready 后重新绑定 PlayerView")
        }
        startPendingMediaIfReady()
        // Playback resumes only when no media is still staged, the player is READY or BUFFERING,
        // autoPlay was requested and the player is not already set to play.
        if (currentPlayer != null && pendingMediaItem == null
            && (currentPlayer.playbackState == Player.STATE_READY
                    || currentPlayer.playbackState == Player.STATE_BUFFERING)) {
            if (lastAutoPlay && !currentPlayer.playWhenReady) {
                currentPlayer.play()
                Log.d("ExoPlayerManager", "Surface ready 后恢复播放")
            }
        }
        startPersonOcclusionIfNeeded()
    }
    
    /**
     * Surface 销毁
     */
    fun onSurfaceDestroyed() {
        surfaceReady = false
        Log.d("ExoPlayerManager", "onSurfaceDestroyed: Surface 已销毁")
        // The occlusion bitmap is reset because it belonged to the destroyed surface.
        stopPersonOcclusion(resetBitmap = true)
    }
    
    /**
     * 暂停播放
     */
    fun pause() {
        player?.pause()
    }
    
    /**
     * 恢复播放
     */
    fun play() {
        // 确保 PlayerView 可见
        pendingPlayerView?.visibility = android.view.View.VISIBLE
        player?.play()
    }
    
    /**
     * 注册 PlayerView
     */
    fun registerPlayerView(playerView: PlayerView) {
        val oldPlayerView = pendingPlayerView
        // The old view is unbound so that two views never hold the same player. Re-registering the
        // same view keeps its binding.
        if (oldPlayerView != null && !oldPlayerView.equals(playerView)) {
            oldPlayerView.player = null
        }
        pendingPlayerView = playerView
        applyVideoFitMode(playerView)
        playerView.visibility = android.view.View.VISIBLE
        applySubtitleStyleToView(playerView)
        val currentPlayer = player
        if (currentPlayer != null) {
            playerView.player = currentPlayer
            Log.d("ExoPlayerManager", "PlayerView 已绑定到现有播放器 (surfaceReady=$surfaceReady)")
            // Surface 已就绪时才执行暂存的 MediaItem
            if (surfaceReady) {
                startPendingMediaIfReady()
            }
        } else {
            // The view is cleared explicitly so it does not keep showing a player from an earlier
            // session until initialize runs.
            playerView.player = null
            Log.d("ExoPlayerManager", "PlayerView 已注册，等待播放器初始化")
        }
    }
    
    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }

    fun sendNativeDanmaku(rawItem: Map<*, *>) {
        if (bool(nativeDanmakuConfig, "enabled", false)) {
            // Whole seconds of uptime. For example, an item at 12.3 s that draws an effect records
            // second 12, a second item at 12.9 s gets shouldBacklight = false, and one at 13.0 s
            // gets true again.
            val now = SystemClock.elapsedRealtime() / 1000L
            val shouldBacklight = now != nativeWsEffectSecond
            toNativeDanmaku(
                rawItem,
                player?.currentPosition ?: 0L,
                nativeDanmakuConfig,
                shouldBacklight
            )?.let {
                // The second is recorded only when the item has a non-zero drawState, so items
                // without an effect never suppress the backlight for later items in the same
                // second.
                if (it.drawState != 0) {
                    nativeWsEffectSecond = now
                }
                nativeDanmakuController.view?.addDanmaku(it)
            }
        }
    }

    private var nativeDanmakuConfig: Map<*, *>? = null
    private var nativeWsEffectSecond: Long = 0

}
