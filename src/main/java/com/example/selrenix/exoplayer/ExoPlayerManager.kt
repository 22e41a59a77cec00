/*
 * Drives one ExoPlayer for a Flutter host and reports its state back over an EventChannel.
 * initialize picks buffer, renderer, extractor, cache and media-source settings from URL
 * heuristics and flags, and saves its arguments in the last* fields so retries and live-end
 * recovery can replay them. disposePlayer tears that per-source state down again. Views arrive
 * separately through registerPlayerView, onSurfaceReady and setAnalysisSurfaceView. Timers,
 * PixelCopy callbacks and event delivery all run on one main-looper handler, while network byte
 * counts arrive from loader threads through an AtomicLong.
 */
package com.example.selrenix.exoplayer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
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
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.iso.IsoMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM
import androidx.media3.extractor.ts.TsExtractor
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.github.catvod.net.OkAuthenticator
import com.github.catvod.net.OkHttp
import com.github.catvod.net.OkProxySelector
import com.google.mlkit.vision.segmentation.SegmentationMask
import com.google.mlkit.vision.segmentation.Segmenter
import io.flutter.plugin.common.EventChannel
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.math.roundToInt
import kotlin.random.Random
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import ui.danmaku.DanmakuConfig
import ui.danmaku.DanmakuConfigBuilder
import ui.danmaku.DanmakuItem
import ui.danmaku.DanmakuScheduler
import ui.danmaku.DispatchTask
import ui.danmaku.TextMeasureTask

/**
 * ExoPlayer 管理器
 */
@OptIn(UnstableApi::class)
class ExoPlayerManager(private val context: Context) {
    companion object {
        internal const val TAG = "ExoPlayerManager"

        // 最大重试次数
        internal const val MAX_RETRY_COUNT = 3
        /**
         * Live-end recovery makes at most MAX_LIVE_END_RECOVERY_COUNT attempts, each posted
         * LIVE_END_RECOVERY_DELAY_MS after the ended state is reported; once the count is reached,
         * scheduleLiveRecoveryAfterEnded sends an error event instead.
         */
        private const val MAX_LIVE_END_RECOVERY_COUNT = 3
        private const val LIVE_END_RECOVERY_DELAY_MS = 600L
        /**
         * Person-occlusion tuning: a frame is grabbed at most every 1200 ms at 192 px wide, pixels
         * count as person when their smoothed mask confidence is at least 0.5, and row spans are
         * padded by 1 px, bridged over 1-px gaps and kept only when at least 2 px wide.
         */
        private const val PERSON_OCCLUSION_CAPTURE_INTERVAL_MS = 1200L
        private const val PERSON_OCCLUSION_CAPTURE_WIDTH = 192
        private const val PERSON_OCCLUSION_THRESHOLD = 0.5f
        private const val PERSON_OCCLUSION_HORIZONTAL_PADDING_PIXELS = 1
        private const val PERSON_OCCLUSION_MIN_SPAN_PIXELS = 2
        private const val PERSON_OCCLUSION_HORIZONTAL_GAP_FILL_PIXELS = 1

        // 网络请求超时时间（毫秒）
        private const val HTTP_CONNECT_TIMEOUT_MS = 15_000L
        /**
         * Read timeout for each socket read. The write timeout is set to 30000 ms directly in
         * createOkHttpClient, not through a constant.
         */
        private const val HTTP_READ_TIMEOUT_MS = 30_000L

        // 缓冲参数
        private const val DEFAULT_MIN_BUFFER_MS = 8_000
        /**
         * Default LoadControl profile, used when neither expandBuffer nor an ISO source applies:
         * play after 1.5 s is buffered (2.5 s after a rebuffer), keep between 8 s and 180 s ahead,
         * capped at 48 MiB.
         */
        private const val DEFAULT_MAX_BUFFER_MS = 180_000
        private const val DEFAULT_BUFFER_FOR_PLAYBACK_MS = 1_500
        private const val DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 2_500
        private const val DEFAULT_TARGET_BUFFER_BYTES = 48 * 1024 * 1024
        
        /**
         * Expanded profile, chosen when initialize gets expandBuffer=true for a non-ISO source; it
         * starts slightly sooner than the default profile but buffers up to 10 minutes and 192
         * MiB.
         */
        private const val EXPANDED_MIN_BUFFER_MS = 15_000
        private const val EXPANDED_MAX_BUFFER_MS = 600_000
        private const val EXPANDED_BUFFER_FOR_PLAYBACK_MS = 1_200
        private const val EXPANDED_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 2_000
        private const val EXPANDED_TARGET_BUFFER_BYTES = 192 * 1024 * 1024
        
        /**
         * ISO profile, which wins over the expanded one whenever the URL is an ISO source. It
         * keeps up to 30 minutes or 768 MiB, and initialize lets the byte target stop loading by
         * turning off the time-over-size priority.
         */
        private const val ISO_MIN_BUFFER_MS = 30_000
        private const val ISO_MAX_BUFFER_MS = 1_800_000
        private const val ISO_BUFFER_FOR_PLAYBACK_MS = 1_000
        private const val ISO_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 1_500
        private const val ISO_TARGET_BUFFER_BYTES = 768 * 1024 * 1024

        /**
         * Same string as MimeTypes.VIDEO_MP2T; describeRetryStrategy compares forcedMimeType
         * against it to pick the log wording.
         */
        private const val MIME_TYPE_MPEG_TS = "video/mp2t"

        /**
         * resolveRetryMimeType uses this generic MIME type on the second retry of TS-like URLs.
         */
        private const val MIME_TYPE_OCTET_STREAM = "application/octet-stream"
        private const val FIXED_SUBTITLE_FONT_FAMILY = "sans-serif"
        /**
         * resolveFixedSubtitleTypeface probes these paths in this order and loads the first one
         * that exists as a regular file; if none exists it falls back to
         * FIXED_SUBTITLE_FONT_FAMILY.
         */
        private val FIXED_SUBTITLE_FONT_CANDIDATE_PATHS = listOf(
            "/system/fonts/NotoSansSC-Regular.otf",
            "/system/fonts/NotoSansCJK-Regular.ttc",
            "/system/fonts/NotoSansCJK-Regular.otf",
            "/system/fonts/SourceHanSansSC-Regular.otf",
            "/system/fonts/DroidSansFallback.ttf"
        )

        // 位置更新间隔（默认）
        private const val POSITION_UPDATE_INTERVAL_DEFAULT_MS = 500L
        
        // 位置更新间隔（弹幕模式）
        private const val POSITION_UPDATE_INTERVAL_DANMAKU_MS = 100L
        /**
         * resolveDrmLicenseUri matches this by substring against the lowercased DRM type, so a
         * type such as "org.w3.clearkey" also counts.
         */
        private const val DRM_TYPE_CLEARKEY = "clearkey"
        /**
         * Upper bound (exclusive) for the random effectLayer given to each danmaku that carries a
         * visual effect.
         */
        private const val DANMAKU_CHANNEL_COUNT = 12

        /**
         * Runs one live-end recovery attempt with the manager's members in scope. Clearing
         * liveEndRecoveryRunnable first is what lets scheduleLiveRecoveryAfterEnded queue the next
         * attempt. TS-style sources are rebuilt through a full initialize with the saved last*
         * arguments. Every other source is only moved to its default position and re-prepared, and
         * resumes only when the last initialize asked for autoplay.
         */
        @JvmStatic
        fun onLiveEndedRecovery(manager: ExoPlayerManager, currentUrl: String): Unit = with(manager) {
            liveEndRecoveryRunnable = null

            Log.w(TAG, "直播流意外进入 ended，开始第 $liveEndRecoveryCount 次自动恢复 (url=${currentUrl})")

            if (shouldUseExplicitTsMediaSource(currentUrl)) {
                initialize(
                    currentUrl,
                    lastHeaders,
                    lastAutoPlay,
                    lastAllowInsecureSSL,
                    lastExpandBuffer,
                    lastIsLive,
                    lastDrmConfig
                )
            } else {
                player?.seekToDefaultPosition()
                player?.prepare()
                if (lastAutoPlay) {
                    player?.play()
                }
            }
        }

        /**
         * Delivers one event map to Flutter. It is only reached through sendEvent's main-handler
         * post, and while no listener is attached the sink is null and the event is dropped.
         */
        @JvmStatic
        fun deliverEvent(manager: ExoPlayerManager, event: Map<*, *>) {
            manager.eventSink?.success(event)
        }

        /**
         * Builds the per-rect piece of the dedupe signature in sendPersonOcclusionEvent. For
         * example {left=0.1, top=0.2, right=0.5, bottom=0.25} becomes "0.1,0.2,0.5,0.25"; a
         * missing key prints as null.
         */
        @JvmStatic
        fun formatRect(rect: Map<*, *>): String = "${rect["left"]},${rect["top"]},${rect["right"]},${rect["bottom"]}"

        /**
         * Entry point for the lazy fixedSubtitleTypeface field, so the font-file probing runs at
         * most once per manager.
         */
        @JvmStatic
        fun fixedSubtitleTypefaceOf(manager: ExoPlayerManager): Typeface = manager.resolveFixedSubtitleTypeface()

        /**
         * Sink for HttpLoggingInterceptor; at HEADERS level each request and response line and
         * header is routed here as a debug log.
         */
        internal fun logOkHttpMessage(message: String) {
            Log.d(TAG, "OkHttp: $message")
        }
    }

    /**
     * Null until initialize builds a player and again after disposePlayer; callers outside the
     * class can read it but not replace it.
     */
    var player: ExoPlayer? = null
        private set
    /**
     * Set and cleared by eventStreamHandler; deliverEvent reads it on the main thread.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * URL of the source now loaded. initialize compares it with the requested URL to tell a
     * same-source retry from a switch, and disposePlayer clears it.
     */
    internal var currentUrl: String? = null
    // 保存最后一次调用 initialize 的参数（用于重试）
    internal var lastHeaders: Map<String, String> = emptyMap()
    /**
     * Reused by initialize when a retry of the same URL passes a null drmConfig, so DRM survives
     * format-retry loops.
     */
    internal var lastDrmConfig: Map<String, Any?>? = null
    /**
     * The last* flags mirror initialize's arguments so onLiveEndedRecovery can call initialize
     * again with identical settings.
     */
    internal var lastIsLive: Boolean = false
    internal var lastExpandBuffer: Boolean = false
    internal var lastAutoPlay: Boolean = true
    internal var lastAllowInsecureSSL = false
    // 错误重试相关变量
    internal var retryCount = 0
    /**
     * Consecutive live-end recovery attempts for the current source.
     * scheduleLiveRecoveryAfterEnded increments it, and initialize and disposePlayer reset it.
     */
    internal var liveEndRecoveryCount = 0
    /**
     * Non-null while a recovery attempt is posted but has not yet run;
     * scheduleLiveRecoveryAfterEnded uses it to avoid queueing a second attempt.
     */
    private var liveEndRecoveryRunnable: Runnable? = null
    /**
     * Bytes per second reported in position events, recomputed at most every 500 ms from the
     * bytesTransferred counter.
     */
    private var currentNetworkSpeed: Long = 0
    private var lastBytesTransferred: Long = 0
    internal var currentIsLiveStream: Boolean = false
    /**
     * With no native danmaku view attached, this switches the position ticker to the 100 ms
     * interval.
     */
    private var danmakuModeEnabled = false
    private var nativeDanmakuView: NativeDanmakuHost? = null
    private val nativeDanmakuBadgeRandom: Random = Random.Default
    /**
     * While true, appendNativeDanmakuBuckets and setNativeDanmakuView only store data;
     * endNativeDanmakuBatch runs the single rebuild.
     */
    private var nativeDanmakuBatchInProgress = false
    /**
     * Counts danmaku that were denied an effect in a row; resolveNativeDanmakuEffect forces an
     * effect once this reaches 3.
     */
    private var nativeDanmakuNormalSinceEffect = 0
    /**
     * Whole second of SystemClock.elapsedRealtime in which a live danmaku from sendNativeDanmaku
     * last received an effect; Long.MIN_VALUE means none yet.
     */
    private var nativeWsEffectSecond: Long = Long.MIN_VALUE
    /**
     * When non-null, this overrides URL detection in buildMediaItem and
     * shouldUseExplicitTsMediaSource and turns off the native ISO source. It is cleared by
     * disposePlayer and when initialize sees a different URL.
     */
    var forcedMimeType: String? = null // 外部可赋值的强制 MimeType（重试模式使用）；空字符串表示使用 ExoPlayer 原生识别
    internal var isoTrackSnapshotLoggedForCurrentSource = false
    /**
     * ISO audio-fallback state for the current source. preferFfmpeg selects the extension audio
     * renderer, recoveryUsed allows only one switch, and preserve… keeps both across the next
     * initialize of the same URL.
     */
    internal var preferFfmpegAudioForCurrentSource = false
    internal var ffmpegAudioRecoveryUsedForCurrentSource = false
    internal var preserveIsoAudioRecoveryOnNextInitialize = false
    /**
     * Track-id to language tags parsed from the sub_lang and audio_lang query parameters of
     * virtual ISO URLs; they take precedence over the languages reported by the container.
     */
    private var isoSubtitleLanguagesByTrackId: Map<Int, String> = emptyMap()
    private var isoAudioLanguagesByTrackId: Map<Int, String> = emptyMap()
    private var analysisSurfaceView: SurfaceView? = null
    /**
     * Set by onSurfaceReady and cleared by onSurfaceDestroyed or unregisterPlayerView; pending
     * media and occlusion capture wait for it.
     */
    private var surfaceReady = false
    private var positionUpdateRunnable: Runnable? = null
    private var personOcclusionEnabled = false
    /**
     * True from PixelCopy.request until the bitmap is analysed or dropped, so the periodic
     * runnable never starts a second capture in parallel.
     */
    private var personOcclusionInFlight = false
    private var personOcclusionRunnable: Runnable? = null
    /**
     * Joined rect string of the last enabled occlusion event; identical results are not re-sent.
     */
    private var personOcclusionSignature: String? = null
    private var selfieSegmenter: Segmenter? = null


    /**
     * Runs the segmenter on a captured frame and hands the resulting row rectangles to
     * sendPersonOcclusionEvent. An exception whose message mentions "already closed" discards the
     * cached segmenter, so the next obtainSelfieSegmenter call builds a fresh one.
     */
    private fun analyzePersonOcclusionBitmap(bitmap: Bitmap) {
        // The segmenter answers on this (main) thread, so the bitmap is recycled exactly here and
        // must not be used afterwards. Clearing the in-flight flag allows the next capture.
        try {
            sendPersonOcclusionEvent(buildPersonOcclusionRects(obtainSelfieSegmenter().process(bitmap)))
        } catch (error: Exception) {
            if (error.message?.contains("already closed", ignoreCase = true) == true) {
                resetSelfieSegmenter()
            }
            Log.w(TAG, "人像分割失败: ${error.message}", error)
        } finally {
            bitmap.recycle()
            personOcclusionInFlight = false
        }
    }

    /**
     * Receives every transfer callback through the listener built in initialize, alongside the
     * byte counter for the speed readout.
     */
    private val bandwidthMeter: DefaultBandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
    /**
     * One interceptor shared by every OkHttp client this manager builds. Its headers persist
     * across retries and are cleared only in disposePlayer.
     */
    internal val headerInterceptor = HeaderInterceptor()
    private val loggingInterceptor = HttpLoggingInterceptor { logOkHttpMessage(it) }.apply {
        level = HttpLoggingInterceptor.Level.HEADERS
    }

    /**
     * Atomic because onBytesTransferred runs on loader threads while the position ticker reads and
     * compares it on the main thread.
     */
    private val bytesTransferred = AtomicLong(0L)
    private var lastSpeedCalculationTime = System.currentTimeMillis()
    
    /**
     * Counts only network transfers with a positive byte count; local or cache reads therefore do
     * not inflate the reported speed.
     */
    private val networkSpeedListener = object : TransferListener {
        override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
        override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
        override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
            if (isNetwork && bytesTransferred > 0) {
                this@ExoPlayerManager.bytesTransferred.addAndGet(bytesTransferred.toLong())
            }
        }
        override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    }
    
    /**
     * Registered with the Flutter EventChannel; the sink it stores is the only path events take to
     * Dart.
     */
    val eventStreamHandler = object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            eventSink = events
            Log.d(TAG, "EventChannel 已连接")
        }
        override fun onCancel(arguments: Any?) {
            eventSink = null
            Log.d(TAG, "EventChannel 已断开")
        }
    }
    /**
     * The view that receives the player. It is kept even while no player exists, so initialize can
     * attach to it right after building one.
     */
    private var pendingPlayerView: PlayerView? = null
    /**
     * Consumed only by startPendingMediaIfReady once a player and a ready surface both exist;
     * initialize and disposePlayer clear it.
     */
    private var pendingMediaItem: MediaItem? = null
    private var pendingAutoPlay: Boolean = true
    /**
     * Rebuilt on every initialize; the track-switch methods change its parameters and do nothing
     * while it is null.
     */
    private var trackSelector: DefaultTrackSelector? = null

    private var subtitleStyleState: SubtitleStyleState = SubtitleStyleState()
    /**
     * Resolved on first access, which also sets resolvedSubtitleTypefaceLabel to the path or
     * family actually used.
     */
    private val fixedSubtitleTypeface: Typeface by lazy { fixedSubtitleTypefaceOf(this) }
    private var resolvedSubtitleTypefaceLabel: String = FIXED_SUBTITLE_FONT_FAMILY
    /**
     * Subtitle configurations added through addExternalSubtitle for the current source; cleared
     * when a new URL is loaded or the player is disposed.
     */
    private val externalSubtitles: MutableList<MediaItem.SubtitleConfiguration> = mutableListOf()

    private val nativeDanmakuController = DanmakuScheduler()
    /**
     * Raw map from Flutter. Each reader below falls back to its own default when a key is missing
     * or has the wrong type.
     */
    private var nativeDanmakuConfig: Map<*, *> = emptyMap<Any?, Any?>()
    /**
     * Raw danmaku buckets as received (maps with timeMs and items); rebuildNativeDanmakuItems
     * turns them into DanmakuItem objects.
     */
    private val nativeDanmakuBuckets = mutableListOf<Any>()
    /**
     * Index chosen by setVideoFitMode (0 to 7) and mapped to a resize mode in applyVideoFitMode.
     */
    private var videoFitModeIndex = 0

    /**
     * Every timer, PixelCopy callback and event post in this class runs through this main-looper
     * handler.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Turns the Flutter danmaku map into a DanmakuConfig, installs it on the scheduler and view,
     * and reloads the time window when the offset changed. It then recomputes effect headroom and
     * line height, and toggles drawing only when the enabled flag actually changes.
     * setNativeDanmakuConfig and setNativeDanmakuView call it.
     */
    private fun applyNativeDanmakuConfig() {
        val config = nativeDanmakuConfig
        val enabled = booleanValue(config, "enabled", false)
        val fontSizePx = floatValue(config, "fontSizePx", 36f).coerceAtLeast(1f)
        // Converts pixels to sp. For example 36 px at scaledDensity 3 gives 12 sp.
        val textSize = fontSizePx / context.resources.displayMetrics.scaledDensity
        val maxTracks = nullableInt(config, "maxTracks")?.coerceAtLeast(1)
        val massiveMode = booleanValue(config, "massiveMode", false)
        // A missing maxTracks yields 0 lines for every area. With safeArea on and more than one
        // line, the bottom area gets one line less: maxTracks 4 gives 4 scroll, 4 top and 3 bottom
        // lines.
        val densityMaxLine = maxTracks ?: 0
        val safeMaxLine = if (booleanValue(config, "safeArea", true) && densityMaxLine > 1) {
            densityMaxLine - 1
        } else {
            densityMaxLine
        }
        val lineGap = floatValue(config, "strokeWidthPx", 0f).coerceAtLeast(0f)
        // fontWeight is an index from 0 to 8. resolveNativeDanmakuTypeface maps it to a weight of
        // (index+1)*100, and indexes of 6 and above also set fakeBold.
        val fontWeight = intValue(config, "fontWeight", 5).coerceIn(0, 8)
        val builder = DanmakuConfigBuilder()
        // Both display durations are floored at 1000 ms, so a map value of 300 still shows danmaku
        // for one second.
        builder.durationMs = maxOf(1L, longValue(config, "durationMs", 8_000L).coerceAtLeast(1_000L))
        builder.staticDurationMs = maxOf(1L, longValue(config, "staticDurationMs", 5_000L).coerceAtLeast(1_000L))
        builder.textSizeSp = maxOf(0f, textSize)
        builder.typeface = resolveNativeDanmakuTypeface(config, fontWeight)
        builder.fakeBold = fontWeight >= 6
        // Opacity is stored inverted as transparency: opacity 0.8 becomes transparency 0.2.
        builder.transparency = Util.constrainValue(1f - floatValue(config, "opacity", 1f).coerceIn(0f, 1f), 0f, 1f)
        // Any positive stroke width selects stroke style 2, and the ratio is taken against the
        // pixel font size: 3 px on 36 px text gives about 0.083.
        builder.strokeStyle = if (lineGap > 0f) 2 else 0
        builder.strokeRatio = Util.constrainValue((lineGap / fontSizePx).coerceIn(0f, 1f), 0f, 1f)
        // Massive mode allows 500 danmaku at once; otherwise the cap is ten per track, which is
        // 150 when maxTracks is absent.
        builder.maxDanmakuCount = maxOf(1, if (massiveMode) 500 else (maxTracks ?: 15) * 10)
        builder.maxScrollLines = maxOf(0, densityMaxLine)
        builder.maxTopLines = maxOf(0, densityMaxLine)
        builder.maxBottomLines = maxOf(0, safeMaxLine)
        // The display area is kept between 10% and 100% of the view.
        builder.displayArea = Util.constrainValue(floatValue(config, "area", 0.5f).coerceIn(0.1f, 1f), 0.01f, 1f)
        builder.lineHeightRatio = maxOf(0.01f, floatValue(config, "lineHeight", 1f).coerceAtLeast(0.5f))
        builder.scrollVisible = !booleanValue(config, "hideScroll", false)
        builder.topVisible = !booleanValue(config, "hideTop", false)
        builder.bottomVisible = !booleanValue(config, "hideBottom", false)
        builder.reverseScrollVisible = !booleanValue(config, "hideScroll", false)
        builder.specialVisible = !booleanValue(config, "hideSpecial", false)
        builder.advancedVisible = !booleanValue(config, "hideSpecial", false)
        builder.scrollOverlap = massiveMode
        builder.topOverlap = massiveMode
        builder.bottomOverlap = massiveMode
        builder.reverseOverlap = massiveMode
        // The gap ratio defaults to 0.18 in massive mode and 1 otherwise, and is clamped to 0..5.
        builder.scrollGapRatio = minOf(
            5f,
            maxOf(0f, floatValue(config, "scrollGapRatio", if (massiveMode) 0.18f else 1f).coerceIn(0f, 5f))
        )
        // The offset is negated, so a Flutter offsetMs of 2000 is stored as -2000.
        builder.offsetMs = -longValue(config, "offsetMs", 0L)
        // 彩色模式：屏蔽彩色与默认为 1，渐变为 3，随机为 2
        builder.colorMode = when {
            booleanValue(config, "blockColorful", false) -> 1
            booleanValue(config, "gradientColorful", false) -> 3
            booleanValue(config, "randomColorful", false) -> 2
            else -> 1
        }
        val danmakuConfig = DanmakuConfig(builder)

        // Only entries that are 4-number lists survive rects(); the host view receives them as
        // float arrays.
        nativeDanmakuView?.setOcclusionRects(rects(config, "occlusionRects"))

        val controller = nativeDanmakuController
        // The old offset is read before the config is replaced, because only an offset change
        // forces the time window to be reloaded.
        val previousOffsetMs = controller.config.offsetMs
        controller.config = danmakuConfig
        val attachedView = controller.view
        if (attachedView != null) {
            attachedView.setConfig(danmakuConfig)
            // 偏移变化后按新的播放位置重新装载时间窗口内的弹幕
            if (previousOffsetMs != danmakuConfig.offsetMs) {
                val player = controller.player
                if (player != null) {
                    // Example: position 60000 ms with a stored offset of -2000 gives positionMs
                    // 62000, so the window runs from 62000 minus seekThresholdMs to 62000 plus
                    // maxWindowMs.
                    val positionMs = player.currentPosition - controller.config.offsetMs
                    val windowStartMs = positionMs - controller.seekThresholdMs
                    controller.windowStart = windowStartMs
                    val windowEndMs = controller.maxWindowMs + positionMs
                    controller.windowEnd = windowEndMs
                    val targetView = controller.view
                    if (targetView != null) {
                        val items = controller.danmakus
                        val visibleItems = if (items.isEmpty()) {
                            emptyList()
                        } else {
                            controller.findDanmakus(items, windowStartMs, windowEndMs)
                        }
                        // The generation is bumped and the item list replaced while renderLock is
                        // held, with itemsLock guarding the list itself. The view is skipped once
                        // it has been released.
                        synchronized(targetView.renderLock) {
                            if (!targetView.released) {
                                targetView.generation.incrementAndGet()
                                synchronized(targetView.itemsLock) {
                                    targetView.items.clear()
                                }
                                if (visibleItems.isNotEmpty()) {
                                    targetView.addDanmakus(visibleItems)
                                }
                            }
                        }
                    }
                }
            }
        }

        nativeDanmakuView?.getDanmakuView()?.let { danView ->
            val waveEffect = booleanValue(config, "waveEffect", false)
            val badgeEffect = booleanValue(config, "badgeEffect", false)
            val bubbleEffect = booleanValue(config, "bubbleEffect", false)
            val loveEffect = booleanValue(config, "loveEffect", false)
            synchronized(danView.renderLock) {
                // 特效需要的额外行高比例
                danView.effectHeadroom = maxOf(
                    (if (bubbleEffect) 0.4f else 0f) + (if (waveEffect) 0.2f else 0f),
                    maxOf(if (badgeEffect) 0.95f else 0f, if (loveEffect) 0.3f else 0f)
                ) + (if (waveEffect || badgeEffect || bubbleEffect || loveEffect) 0.04f else 0f)
                // Clearing the text cache and posting a measure task keep cached text sizes in
                // line with the new typeface and size before the tracks are laid out again.
                val textSizePx = danView.textSizePx
                val measureTask = TextMeasureTask(danView, textSizePx, 0)
                danView.clearTextCache()
                danView.renderHandler?.post(measureTask)
                danView.updateFontMetrics()
                // lineHeight = textSizePx*headroom + max(font height, textSizePx*ratio). For 36 px
                // text, headroom 0.24, ratio 1 and a font height of 42, that is 8.64+42 = 50.64
                // px.
                val baseLineHeight = maxOf(
                    danView.fontBottom - danView.fontTop,
                    danView.textSizePx * danView.activeConfig.lineHeightRatio
                )
                danView.lineHeight = danView.textSizePx * danView.effectHeadroom + baseLineHeight
                // Track positions depend on lineHeight, so all three track sets are laid out again
                // after it changes.
                danView.layoutScrollTracks()
                danView.layoutTopTracks()
                danView.layoutBottomTracks()
            }
        }
        // Avatar URLs are refreshed on every config apply, even when the enabled flag is
        // unchanged.
        nativeDanmakuView?.getDanmakuView()?.setBadgeAvatarUrls(config.stringList("tmdbActorAvatarUrls"))

        val enableController = nativeDanmakuController
        // Style changes above always apply, but the draw toggle, clearing and resync below run
        // only when enabled flips.
        if (enableController.enabled == enabled) {
            return
        }
        enableController.enabled = enabled
        val drawView = enableController.view
        if (drawView != null) {
            drawView.setDrawEnabled(enabled)
            if (!enabled) {
                enableController.view?.clearDanmakus()
            }
        }
        // Enabling resyncs the scheduler with the player's current position before the next update
        // is scheduled.
        if (enabled) {
            enableController.updateFromPlayer(true)
        }
        enableController.scheduleUpdate()
    }
    /**
     * Applies subtitleStyleState to the view's SubtitleView. Embedded styles and sizes are
     * ignored, so only these settings take effect. Text size is fontSize times the library default
     * fraction (1.5 gives about 0.08 of view height), bottom padding is paddingB/1000 of the
     * height (80 gives 0.08), and horizontal padding is in pixels.
     */
    private fun applySubtitleStyleToView(playerView: PlayerView) {
        val style = subtitleStyleState
        val subtitleView = playerView.subtitleView ?: return
        subtitleView.setApplyEmbeddedStyles( false)  // 不使用内嵌样式
        subtitleView.setApplyEmbeddedFontSizes(false)  // 不使用内嵌字号
        // 使用 CaptionStyleCompat 统一设置字幕样式（包含字体、描边、背景）
        // 描边宽度大于 0.05 时启用描边
        val edgeType = if (style.strokeWidth <= 0.05f) {
            CaptionStyleCompat.EDGE_TYPE_NONE
        } else {
            CaptionStyleCompat.EDGE_TYPE_OUTLINE
        }
        val edgeColor = buildSubtitleEdgeColor(style.strokeWidth)

        subtitleView.setStyle(
            CaptionStyleCompat(
                Color.WHITE,  // 前景色（白色）
                Color.argb((style.bgOpacity * 255).toInt(), 0, 0, 0),  // 背景色
                Color.TRANSPARENT,  // 窗口颜色
                edgeType,  // 边缘类型（描边）
                edgeColor,  // 边缘颜色
                buildSubtitleTypeface(style.fontWeight)  // 字体
            )
        )
        // 设置字幕文字大小（相对视图高度的比例）
        val fractionalTextSize = style.fontSize * SubtitleView.DEFAULT_TEXT_SIZE_FRACTION // 5.33% * fontSize
        subtitleView.setFractionalTextSize(fractionalTextSize)
        // 设置底部边距（相对视图高度的比例）
        val bottomPaddingFraction = (style.paddingB / 1000f)
        subtitleView.setBottomPaddingFraction(bottomPaddingFraction)
        // 设置水平边距（通过设置 padding）
        subtitleView.setPadding(style.paddingH, subtitleView.paddingTop, style.paddingH, subtitleView.paddingBottom)
        Log.d(
            TAG,
            "字幕样式已应用: font=$resolvedSubtitleTypefaceLabel, fontWeight=${style.fontWeight}, strokeWidth=${style.strokeWidth}, fontSize=${style.fontSize}, bgOpacity=${style.bgOpacity}, paddingH=${style.paddingH}, paddingB=${style.paddingB}"
        )
    }
    /**
     * Indexes 2 and 5 both zoom, 6 and 7 fix height or width, and 0, 3, 4 and any other value fall
     * back to FIT.
     */
    private fun applyVideoFitMode(playerView: PlayerView) {
        val resizeMode = when (videoFitModeIndex) {
            1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            5 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            6 -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            7 -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        playerView.resizeMode = resizeMode
    }

    /**
     * Only a real Boolean counts; the string "true" or the number 1 returns the default.
     */
    private fun booleanValue(map: Map<*, *>, key: String, defaultValue: Boolean): Boolean {
        return map[key] as? Boolean ?: defaultValue
    }

    /**
     * The label is built from the cleaned container label (skipped when it only repeats the
     * language or names a codec or layout), then the language name, codec and channel layout. For
     * example, format.language "en", label "eng", codecs "ac-3" and 6 channels give the English
     * display name, "AC3" and the 5.1 layout name. A track with nothing known gets a numbered
     * fallback based on index+1.
     */
    private fun buildAudioLabel(format: Format, index: Int): String {
        val parts = ArrayList<String?>()
        val languageCode = resolveAudioLanguageCode(format)
        val languageName = languageCode?.let { getLanguageDisplayName(it) }
            ?.takeIf { !it.isBlank() && it != "未知" }
        val rawLabel = format.label?.trim() ?: ""
        if (rawLabel.isNotEmpty()) {
            val normalized = normalizeTrackLabel(rawLabel)
            if (normalized.isNotEmpty() && normalized != languageName && !isGenericAudioTechnologyLabel(normalized)) {
                parts.add(normalized)
            }
        }
        if (languageName != null && parts.none { it == languageName }) {
            parts.add(languageName)
        }
        getCodecDisplayName(format.codecs)?.let { parts.add(it) }
        getChannelDisplayName(format.channelCount)?.let { parts.add(it) }
        if (parts.isEmpty() && !languageCode.isNullOrEmpty()) {
            parts.add(getLanguageDisplayName(languageCode))
        }
        if (parts.isEmpty()) {
            return "音轨 ${index + 1}"
        }
        return parts.joinToString(" ")
    }

    /**
     * Decides which MIME hint the MediaItem carries. A forced type wins; otherwise ISO images,
     * HLS, DASH, RTSP and TS-like URLs are tested in that order. A URL containing both "m3u8" and
     * ".ts" is therefore treated as HLS.
     */
    private fun buildMediaItem(url: String, drm: Map<String, Any?>? = null): MediaItem {
        val uri = Uri.parse(url)
        val lower = url.lowercase(Locale.ROOT)

        // 如果设置了强制 MimeType，使用传入的值；空字符串表示使用 ExoPlayer 原生识别
        if (forcedMimeType != null) {
            // An empty forced type is the retry step that leaves detection to ExoPlayer, so no
            // MIME type is set.
            if (forcedMimeType!!.isEmpty()) {
                Log.d(TAG, "跳过格式检测，使用 ExoPlayer 原生自动识别 (重试模式)")
                return buildMediaItemWithOptionalDrm(uri, mimeType = null, drm = drm)
            }
            Log.d(TAG, "使用强制 MimeType: $forcedMimeType (重试模式)")
            return buildMediaItemWithOptionalDrm(uri, forcedMimeType, drm = drm)
        }

        // 检测流类型
        val isHls = lower.contains(".m3u8") || lower.contains("m3u8") ||
                lower.contains("/hls/") || lower.contains("type=m3u8") || lower.contains("type=.m3u8")

        val isDash = lower.contains(".mpd") || lower.contains("/dash/") ||
                lower.contains("type=mpd") || lower.contains("format=mpd") || lower.contains("dash+xml")

        val isRtsp = lower.startsWith("rtsp://")
        // The TS test also matches virtual ISO URLs, which is why the log line tells the two
        // apart.
        val isNativeMpegTs = isLikelyMpegTsStream(lower)

        when {
            isNativeExoIsoImageUrl(url) -> {
                Log.d(TAG, "检测到原生 ISO 镜像，交给 Zephyr IsoMediaSource 解析")
                return buildMediaItemWithOptionalDrm(uri, mimeType = null, drm = drm)
            }

            isHls -> {
                Log.d(TAG, "检测到 HLS 流，使用 HLS 解析")
                return buildMediaItemWithOptionalDrm(uri, mimeType = MimeTypes.APPLICATION_M3U8, drm = drm)
            }

            isDash -> {
                Log.d(TAG, "检测到 DASH 流，使用 DASH 解析")
                return buildMediaItemWithOptionalDrm(uri, mimeType = MimeTypes.APPLICATION_MPD, drm = drm)
            }

            isRtsp -> {
                Log.d(TAG, "检测到 RTSP 流，使用 RTSP 解析")
                return buildMediaItemWithOptionalDrm(uri, mimeType = MimeTypes.APPLICATION_RTSP, drm = drm)
            }

            isNativeMpegTs -> {
                Log.d(
                    TAG,
                    "检测到 ${if (isNativeMpvIsoVirtualUrl(url)) "ISO 虚拟 TS" else "MPEG-TS"}，优先使用 MPEG-TS 解析"
                )
                return buildMediaItemWithOptionalDrm(uri, mimeType = MimeTypes.VIDEO_MP2T, drm = drm)
            }
            else -> {
                // 不指定 MimeType，让 ExoPlayer 自动检测
                Log.d(TAG, "使用默认解析方式")
                return buildMediaItemWithOptionalDrm(uri, mimeType = null, drm = drm)
            }
        }
    }

    /**
     * A null or empty MIME type leaves the item untyped. DRM is attached only when
     * buildDrmConfiguration accepts the map, so an incomplete DRM map silently plays without DRM.
     */
    private fun buildMediaItemWithOptionalDrm(
        uri: Uri,
        mimeType: String?,
        drm: Map<String, Any?>?
    ): MediaItem {
        val builder = MediaItem.Builder().setUri(uri)
        if (mimeType != null && mimeType.isNotEmpty()) {
            builder.setMimeType(mimeType)
        }

        val drmConfig = buildDrmConfiguration(drm)
        if (drmConfig != null) {
            builder.setDrmConfiguration(drmConfig)
            Log.d(
                TAG,
                "已附加 DRM 配置到 MediaItem: ${describeDrmConfigForLog(drm)}"
            )
        }
        return builder.build()
    }

    /**
     * Needs a non-empty type and key. The scheme is chosen by substring (widevine, clearkey or
     * playready) and the license URI comes from resolveDrmLicenseUri. Any missing piece returns
     * null instead of throwing. The built config always uses its own license URI and plays clear
     * content while no key is loaded.
     */
    private fun buildDrmConfiguration(drm: Map<String, Any?>?): MediaItem.DrmConfiguration? {
        if (drm == null) return null

        val typeRaw = (drm["type"] as? String)?.trim()?.lowercase(Locale.US).orEmpty()
        val keyRaw = (drm["key"] as? String)?.trim().orEmpty()
        if (typeRaw.isEmpty() || keyRaw.isEmpty()) return null

        val scheme = when {
            typeRaw.contains("widevine") -> C.WIDEVINE_UUID
            typeRaw.contains("clearkey") -> C.CLEARKEY_UUID
            typeRaw.contains("playready") -> C.PLAYREADY_UUID
            else -> {
                Log.w(TAG, "暂不支持的 DRM 类型: $typeRaw")
                return null
            }
        }

        val licenseUri = resolveDrmLicenseUri(typeRaw, keyRaw)
        if (licenseUri.isNullOrEmpty()) {
            Log.w(TAG, "DRM 配置缺少 license/key: $typeRaw")
            return null
        }

        return MediaItem.DrmConfiguration.Builder(scheme)
            .setLicenseUri(licenseUri)
            .setLicenseRequestHeaders(parseDrmHeaders(drm["header"]))
            .setForceDefaultLicenseUri(true)
            .setPlayClearContentWithoutKey(true)
            .build()
    }

    /**
     * Wraps the item in IsoMediaSource using the same data source factory, which initialize leaves
     * uncached for ISO sources.
     */
    private fun buildNativeIsoMediaSource(
        mediaItem: MediaItem,
        dataSourceFactory: DataSource.Factory
    ): MediaSource {
        Log.d(TAG, "使用 Zephyr IsoMediaSource 处理 ISO/BDMV/DVD 镜像")
        return IsoMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
    }

    // 将人物掩码按行切成若干归一化矩形（left/top/right/bottom 取值 0..1）
    private fun buildPersonOcclusionRects(mask: SegmentationMask): List<Map<String, Double>> {
        // Rewinds the mask buffer before reading width*height row-major floats. It then thresholds
        // the 3x3-smoothed confidence and emits one rectangle per row span, one row tall and
        // normalised to 0..1. On a 192x108 mask, span 10..20 on row 5 gives left 0.052, top 0.046,
        // right 0.104, bottom 0.056.
        mask.buffer.rewind()
        val floatBuffer = mask.buffer.asFloatBuffer()
        floatBuffer.rewind()
        val width = mask.width
        val height = mask.height
        val confidences = FloatArray(width * height)
        floatBuffer.get(confidences)
        val personRows = Array(height) { BooleanArray(width) }
        for (y in 0 until height) {
            for (x in 0 until width) {
                personRows[y][x] = smoothedPersonMaskConfidence(confidences, width, height, y, x) >= PERSON_OCCLUSION_THRESHOLD
            }
        }
        val rects = ArrayList<Map<String, Double>>()
        for (y in 0 until height) {
            for (span in buildPersonOcclusionRowSpans(personRows[y], width)) {
                rects.add(
                    mapOf(
                        "left" to span.startX / width.toDouble(),
                        "top" to y / height.toDouble(),
                        "right" to span.endX / width.toDouble(),
                        "bottom" to (y + 1) / height.toDouble()
                    )
                )
            }
        }
        return rects
    }

    // 合并一行中的人物像素区间，允许 1 像素空隙，并向两侧各扩展 1 像素
    private fun buildPersonOcclusionRowSpans(row: BooleanArray, width: Int): List<PersonOcclusionSpan> {
        // Example on a 10-px row with person pixels at 2, 3, 5 and 8. The scan starts at 2,
        // bridges the one-pixel gap at 4, and stops at 7 after a second gap. Padding turns [2,6)
        // into span [1,7). The next scan starts at 7, finds 8, and pads [8,9) to [7,10), clamped
        // to the row width.
        val spans = ArrayList<PersonOcclusionSpan>()
        var x = 0
        while (x < width) {
            while (x < width && !row[x]) {
                x++
            }
            if (x >= width) {
                break
            }
            var cursor = x + 1
            var gap = 0
            var end = cursor
            while (cursor < width) {
                if (row[cursor]) {
                    end = cursor + 1
                    gap = 0
                } else {
                    if (gap >= PERSON_OCCLUSION_HORIZONTAL_GAP_FILL_PIXELS) {
                        break
                    }
                    gap++
                }
                cursor++
            }
            val start = if (x - PERSON_OCCLUSION_HORIZONTAL_PADDING_PIXELS < 0) 0 else x - PERSON_OCCLUSION_HORIZONTAL_PADDING_PIXELS
            end = if (end + PERSON_OCCLUSION_HORIZONTAL_PADDING_PIXELS > width) width else end + PERSON_OCCLUSION_HORIZONTAL_PADDING_PIXELS
            if (end - start >= PERSON_OCCLUSION_MIN_SPAN_PIXELS) {
                spans.add(PersonOcclusionSpan(start, end))
            }
            // The scan resumes where the inner loop stopped. That pixel was not a person pixel
            // when the loop broke, so no pixel is counted twice, although padded spans may touch.
            x = cursor
        }
        return spans
    }

    /**
     * Builds a progressive source with the supplied TS extractor factory directly, so
     * DefaultMediaSourceFactory's MIME-based choice is bypassed.
     */
    private fun buildProgressiveTsMediaSource(
        item: MediaItem,
        dataSourceFactory: DataSource.Factory,
        extractorsFactory: ExtractorsFactory
    ): MediaSource {
        Log.d(TAG, "\u4f7f\u7528\u663e\u5f0f ProgressiveMediaSource + TsExtractor \u5904\u7406 MPEG-TS \u6d41")
        return ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(item)
    }

    /**
     * Alpha grows linearly from 120 to 255 as the width goes from 0 to 5: width 2 gives
     * 0.4*135+120 = 174, widths of 5 and above give 255, and widths up to 0.05 give no edge at
     * all.
     */
    private fun buildSubtitleEdgeColor(outlineWidth: Float): Int {
        if (outlineWidth <= 0.05f) {
            return Color.TRANSPARENT
        }
        val alpha = ((outlineWidth / 5.0f).coerceIn(0.0f, 1.0f) * 135 + 120).toInt().coerceIn(0, 255)
        return Color.argb(alpha, 0, 0, 0)
    }

    /**
     * Combines the cleaned label, language name, role names and default or forced markers,
     * skipping duplicates. getSubtitleTracks passes the list position as index, and position 0 is
     * the "off" entry, so the numbered fallback for the first real track is 1.
     */
    private fun buildSubtitleLabel(format: Format, index: Int): String {
        val parts = ArrayList<String>()
        val languageCode = resolveSubtitleLanguageCode(format)
        val languageName = languageCode?.let { getLanguageDisplayName(it) }?.takeUnless { it.isBlank() }
        val rawLabel = format.label?.trim() ?: ""
        val code = languageCode ?: ""
        if (rawLabel.isNotEmpty()) {
            val normalized = normalizeTrackLabel(rawLabel)
            if (normalized.isNotEmpty() && normalized != languageName && !isGenericSubtitleTechnologyLabel(normalized)) {
                parts.add(normalized)
            }
        }
        if (languageName != null && parts.none { it == languageName }) {
            parts.add(languageName)
        }
        for (role in getSubtitleRoleDisplayNames(format)) {
            if (parts.none { it == role }) {
                parts.add(role)
            }
        }
        if (format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0) {
            parts.add("\u9ed8\u8ba4")
        }
        if (format.selectionFlags and C.SELECTION_FLAG_FORCED != 0) {
            parts.add("\u5f3a\u5236")
        }
        if (parts.isEmpty() && code.isNotEmpty()) {
            parts.add(getLanguageDisplayName(code))
        }
        if (parts.isEmpty()) {
            return "\u5b57\u5e55 $index"
        }
        return parts.joinToString(" \u00b7 ")
    }

    /**
     * The level is clamped to 0..8 and becomes weight (level+1)*100 on Android P and later: the
     * default 5 gives weight 600. Older versions only switch to bold from level 5.
     */
    private fun buildSubtitleTypeface(weightLevel: Int): Typeface {
        val level = weightLevel.coerceIn(0, 8)
        val weight = (level + 1) * 100
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Typeface.create(fixedSubtitleTypeface, weight, false)
        }
        return Typeface.create(fixedSubtitleTypeface, if (level >= 5) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * For non-ISO sources this returns the full default extractor set with TS settings applied.
     * For the ISO-aware case the factory offers only a TsExtractor with a zero-offset timestamp
     * adjuster and the wrapping payload reader factory, so no other container format can be
     * sniffed.
     */
    private fun buildTsExtractorsFactory(
        mode: Int,
        flags: Int,
        isoAware: Boolean,
        timestampSearchBytes: Int
    ): ExtractorsFactory {
        if (!isoAware) {
            return DefaultExtractorsFactory()
                .setTsExtractorMode(mode)
                .setTsExtractorFlags(flags)
                .setTsExtractorTimestampSearchBytes(timestampSearchBytes)
        }
        val payloadReaderFactory = IsoAwareTsPayloadReaderFactory(DefaultTsPayloadReaderFactory(flags))
        return ExtractorsFactory {
            arrayOf<Extractor>(
                TsExtractor(
                    mode,
                    0,
                    DefaultSubtitleParserFactory(),
                    TimestampAdjuster(0L),
                    payloadReaderFactory,
                    timestampSearchBytes
                )
            )
        }
    }

    /**
     * Example: 1920x1080 at 23.976 fps and 5,000,000 bps gives "1920x1080 23fps 5000kbps"; the
     * frame rate is truncated, not rounded.
     */
    private fun buildVideoLabel(format: Format): String {
        val parts = ArrayList<String>()
        val width = format.width
        if (width > 0) {
            val height = format.height
            if (height > 0) {
                parts.add("${width}x$height")
            }
        }
        val frameRate = format.frameRate
        if (frameRate > 0.0f) {
            parts.add("${frameRate.toInt()}fps")
        }
        val bitrate = format.bitrate
        if (bitrate > 0) {
            parts.add("${bitrate / 1000}kbps")
        }
        if (parts.isEmpty()) {
            return "\u89c6\u9891\u8f68"
        }
        return parts.joinToString(" ")
    }

    // 从分析用 SurfaceView 抓取一帧缩小画面（宽 192），用于人物遮挡分析
    private fun capturePersonOcclusionFrame() {
        // The capture height keeps the surface's aspect ratio at width 192 but is clamped to
        // 96..192. A 1920x1080 surface gives 108, while a portrait 1080x1920 surface would need
        // 341 and is cut to 192. The in-flight flag is set before the request so the periodic
        // runnable skips ticks until the callback on handler clears it.
        val surfaceView = analysisSurfaceView ?: return
        if (surfaceView.width <= 0 || surfaceView.height <= 0) {
            return
        }
        val height = (surfaceView.height.toFloat() * PERSON_OCCLUSION_CAPTURE_WIDTH / surfaceView.width).roundToInt().coerceIn(96, 192)
        val bitmap = Bitmap.createBitmap(PERSON_OCCLUSION_CAPTURE_WIDTH, height, Bitmap.Config.ARGB_8888)
        personOcclusionInFlight = true
        PixelCopy.request(surfaceView, bitmap, { result ->
            if (result == PixelCopy.SUCCESS) {
                analyzePersonOcclusionBitmap(bitmap)
            } else {
                Log.w(TAG, "PixelCopy \u53d6\u5e27\u5931\u8d25: $result")
                bitmap.recycle()
                personOcclusionInFlight = false
            }
        }, handler)
    }

    /**
     * Non-numeric entries are dropped rather than turned into 0, so the result may be shorter than
     * the input list.
     */
    private fun colorArray(map: Map<*, *>, key: String): IntArray {
        val values = map[key] as? List<*> ?: return IntArray(0)
        return values.mapNotNull { (it as? Number)?.toInt() }.toIntArray()
    }

    /**
     * The header interceptor runs as an application interceptor. The logging interceptor is a
     * network interceptor, so it logs each hop after redirects and the headers as sent. Proxy
     * selection and proxy authentication come from the shared OkHttp helper. With
     * trustAllCertificates set, an SSLContext is built around the platform's default X509 trust
     * manager. If that fails, the builder keeps its default socket factory.
     */
    private fun createOkHttpClient(trustAllCertificates: Boolean): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .addInterceptor(headerInterceptor)
            .addNetworkInterceptor(loggingInterceptor)
            .connectTimeout(HTTP_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(HTTP_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(30000L, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
        val selector: OkProxySelector = OkHttp.selector()
        val authenticator: OkAuthenticator = OkHttp.authenticator()
        builder.proxySelector(selector)
        builder.proxyAuthenticator(authenticator)
        Log.d(
            TAG,
            "OkHttpClient: \u5df2\u6302\u8f7d\u5185\u7f6e\u4ee3\u7406 (selector=" + selector.javaClass.simpleName +
                ", authenticator=" + authenticator.javaClass.simpleName + ")"
        )
        if (trustAllCertificates) {
            try {
                val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                trustManagerFactory.init(null as KeyStore?)
                val x509TrustManager = trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, arrayOf<TrustManager>(x509TrustManager), SecureRandom())
                builder.sslSocketFactory(sslContext.socketFactory, x509TrustManager)
            } catch (e: Exception) {
                Log.w(TAG, "\u521b\u5efa SSL \u7ed5\u8fc7\u5ba2\u6237\u7aef\u5931\u8d25\uff0c\u4f7f\u7528\u9ed8\u8ba4: " + e.message)
            }
        }
        return builder.build()
    }

    /**
     * Logs only the category of the key, never its value. For example type "clearkey", a key
     * starting with "{" and one header give "clearkey(key=json, headers=1)".
     */
    private fun describeDrmConfigForLog(drmConfig: Map<String, Any?>?): String {
        if (drmConfig == null) {
            return "none"
        }
        val type = (drmConfig["type"] as? String)?.trim() ?: ""
        val key = (drmConfig["key"] as? String)?.trim() ?: ""
        val headers = parseDrmHeaders(drmConfig["header"])
        val keySource = when {
            key.startsWith("http://", true) || key.startsWith("https://", true) -> "http"
            key.startsWith("data:", true) -> "data"
            key.startsWith("{") -> "json"
            key.isEmpty() -> "empty"
            else -> "inline"
        }
        return (if (type.isEmpty()) "unknown" else type) + "(key=" + keySource + ", headers=" + headers.size + ")"
    }

    /**
     * Produces log text only. A non-empty forced type is described first; an empty or null type
     * falls back to text that depends on whether the URL looks like TS.
     */
    internal fun describeRetryStrategy(url: String?, mimeType: String?): String {
        val likelyTs = url != null && isLikelyMpegTsStream(url)
        if (!mimeType.isNullOrEmpty()) {
            return when (mimeType) {
                MIME_TYPE_MPEG_TS -> "\u5f3a\u5236\u4f7f\u7528 MPEG-TS \u683c\u5f0f"
                MimeTypes.APPLICATION_M3U8 -> "\u5f3a\u5236\u4f7f\u7528 HLS \u683c\u5f0f"
                MimeTypes.APPLICATION_MPD -> "\u5f3a\u5236\u4f7f\u7528 DASH \u683c\u5f0f"
                MIME_TYPE_OCTET_STREAM -> if (likelyTs) {
                    "\u5f3a\u5236\u4f7f\u7528 application/octet-stream \u65b9\u5f0f\u91cd\u8bd5 TS \u76f4\u64ad\u6d41"
                } else {
                    "\u5f3a\u5236\u4f7f\u7528 application/octet-stream"
                }
                else -> "\u5f3a\u5236\u4f7f\u7528 MimeType=$mimeType"
            }
        }
        if (likelyTs) {
            return "\u8df3\u8fc7 TS \u542f\u53d1\u5f0f\uff0c\u56de\u9000\u4e3a\u539f\u751f\u81ea\u52a8\u8bc6\u522b"
        }
        return "\u8df3\u8fc7\u683c\u5f0f\u68c0\u6d4b\uff0c\u4f7f\u7528\u539f\u751f\u81ea\u52a8\u8bc6\u522b"
    }

    /**
     * Stops the position and occlusion timers and cancels any pending live recovery before the
     * player is released, so no posted task touches a released player. It also detaches the
     * danmaku scheduler and resets per-source state, including retryCount, forcedMimeType and the
     * interceptor headers. The ISO ffmpeg flags are left to initialize.
     */
    private fun disposePlayer() {
        stopPositionUpdates()
        stopPersonOcclusion(clearSignature = true)
        liveEndRecoveryRunnable?.let { handler.removeCallbacks(it) }
        liveEndRecoveryRunnable = null
        nativeDanmakuController.setPlayer(null)
        player?.release()
        player = null
        trackSelector = null
        currentUrl = null
        isoAudioLanguagesByTrackId = emptyMap()
        isoSubtitleLanguagesByTrackId = emptyMap()
        currentIsLiveStream = false
        lastIsLive = false
        lastDrmConfig = null
        liveEndRecoveryCount = 0
        externalSubtitles.clear()
        pendingMediaItem = null
        pendingAutoPlay = true
        retryCount = 0
        forcedMimeType = null
        headerInterceptor.clear()
    }

    // Format.id 形如 "x/123" 时取最后一段作为轨道 ID
    private fun extractTrackIdFromFormat(format: Format): Int? {
        // "1/4113" gives 4113, "4113" gives 4113 because a missing slash keeps the whole string,
        // and "audio" or a null id gives null.
        val id = format.id?.let { it.substringAfterLast('/', it).trim() }
        return (id ?: "").toIntOrNull()
    }

    /**
     * Any Number is accepted, so an Int 36 from Dart reads as 36f.
     */
    private fun floatValue(map: Map<*, *>, key: String, default: Float): Float {
        return (map[key] as? Number)?.toFloat() ?: default
    }

    /**
     * Movie content with capture by other apps disallowed; initialize passes it with audio-focus
     * handling turned on.
     */
    private fun getAudioAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_NONE)
            .build()
    }

    /**
     * 6 and 8 channels get the 5.1 and 7.1 names, 9 to 16 share one surround name, other positive
     * counts such as 3 are printed as the number plus a suffix, and 0 or the unset value gives
     * null.
     */
    private fun getChannelDisplayName(channelCount: Int): String? {
        return when {
            channelCount == 1 -> "\u5355\u58f0\u9053"
            channelCount == 2 -> "\u7acb\u4f53\u58f0"
            channelCount == 6 -> "5.1\u58f0\u9053"
            channelCount == 8 -> "7.1\u58f0\u9053"
            channelCount in 9..16 -> "\u5168\u666f\u58f0"
            channelCount > 0 -> "$channelCount\u58f0\u9053"
            else -> null
        }
    }

    /**
     * First substring match wins, so the order matters. "ec-3" is tested after "ac-3", and
     * "mp4a.40.2" matches neither "aac" nor "mp3" and ends at the "mp4a" rule as AAC.
     */
    private fun getCodecDisplayName(codecs: String?): String? {
        if (codecs.isNullOrEmpty()) {
            return null
        }
        return when {
            codecs.contains("ac-3", ignoreCase = true) -> "AC3"
            codecs.contains("ec-3", ignoreCase = true) || codecs.contains("eac3", ignoreCase = true) -> "EAC3 (\u675c\u6bd4)"
            codecs.contains("ac-4", ignoreCase = true) -> "AC4 (\u675c\u6bd4\u5168\u666f\u58f0)"
            codecs.contains("mlpa", ignoreCase = true) -> "TrueHD"
            codecs.contains("dtsc", ignoreCase = true) -> "DTS"
            codecs.contains("dtsh", ignoreCase = true) -> "DTS-HD"
            codecs.contains("dtse", ignoreCase = true) -> "DTS Express"
            codecs.contains("dtsl", ignoreCase = true) -> "DTS-HD MA"
            codecs.contains("opus", ignoreCase = true) -> "Opus"
            codecs.contains("flac", ignoreCase = true) -> "FLAC"
            codecs.contains("aac", ignoreCase = true) -> "AAC"
            codecs.contains("mp3", ignoreCase = true) -> "MP3"
            codecs.contains("mp4a", ignoreCase = true) -> "AAC"
            codecs.contains("vorbis", ignoreCase = true) -> "Vorbis"
            else -> null
        }
    }

    /**
     * Looks up the numeric part of format.id in the ISO audio map and normalises the tag; it
     * returns null when the id has no number or no entry exists.
     */
    private fun getIsoAudioLanguageOverride(format: Format): String? {
        val trackId = extractTrackIdFromFormat(format) ?: return null
        val tag = isoAudioLanguagesByTrackId[trackId] ?: return null
        return normalizeLanguageTag(tag)
    }

    private fun getIsoSubtitleLanguageOverride(format: Format): String? {
        val trackId = extractTrackIdFromFormat(format) ?: return null
        val tag = isoSubtitleLanguagesByTrackId[trackId] ?: return null
        return normalizeLanguageTag(tag)
    }

    /**
     * Known Chinese variants, "und" and Cantonese get fixed names. Every other tag goes through
     * Locale display names in simplified Chinese with the first letter title-cased. For example
     * "eng" normalises to "en" before lookup. A blank normalised tag or a blank display name
     * returns the input unchanged.
     */
    private fun getLanguageDisplayName(language: String): String {
        val normalized = normalizeLanguageTag(language)
        if (normalized.isBlank()) {
            return language
        }
        when (normalized) {
            "zh-Hans" -> return "\u7b80\u4f53\u4e2d\u6587"
            "zh-Hant" -> return "\u7e41\u4f53\u4e2d\u6587"
            "zh" -> return "\u4e2d\u6587"
            "und" -> return "\u672a\u77e5"
            "yue" -> return "\u7ca4\u8bed"
        }
        val locale = try {
            Locale.forLanguageTag(normalized)
        } catch (e: Exception) {
            null
        }
        val displayName = locale?.getDisplayName(Locale.SIMPLIFIED_CHINESE)
            ?.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.SIMPLIFIED_CHINESE) else it.toString() }
            ?.trim()
        return if (displayName != null && !displayName.isBlank()) displayName else language
    }

    /**
     * For Media3 cue tracks the original format sits in codecs, so that field is checked first.
     * The result is a short format name, or null for cue tracks without codecs and for unknown
     * types.
     */
    private fun getSubtitleMimeDisplayName(format: Format): String? {
        // Media3 cue tracks carry the original subtitle MIME type in codecs.
        val mime = if (format.sampleMimeType == "application/x-media3-cues") {
            format.codecs ?: format.sampleMimeType
        } else {
            format.sampleMimeType ?: format.codecs
        }
        if (mime == null) {
            return null
        }
        return when {
            mime.contains("text/x-ssa", ignoreCase = true) -> "SSA"
            mime.contains("text/vtt", ignoreCase = true) -> "VTT"
            mime.contains("application/x-subrip", ignoreCase = true) -> "SRT"
            mime.contains("application/ttml+xml", ignoreCase = true) -> "TTML"
            mime.contains("application/x-quicktime-tx3g", ignoreCase = true) -> "TX3G"
            mime.contains("application/dvbsubs", ignoreCase = true) -> "DVB"
            mime.contains("application/pgs", ignoreCase = true) -> "PGS"
            mime.contains("application/x-media3-cues", ignoreCase = true) -> null
            else -> null
        }
    }

    private fun getSubtitleRoleDisplayNames(format: Format): List<String> {
        val names = mutableListOf<String>()
        val roleFlags = format.roleFlags
        // Caption and music-or-sound description roles both map to the single "CC" marker; the
        // other roles add their own names in a fixed order.
        if ((roleFlags and C.ROLE_FLAG_CAPTION) != 0 || (roleFlags and C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) != 0) {
            names.add("CC")
        }
        if ((format.roleFlags and C.ROLE_FLAG_COMMENTARY) != 0) {
            names.add("\u89e3\u8bf4")
        }
        if ((format.roleFlags and C.ROLE_FLAG_SUPPLEMENTARY) != 0) {
            names.add("\u8865\u5145")
        }
        if ((format.roleFlags and C.ROLE_FLAG_ALTERNATE) != 0) {
            names.add("\u5907\u7528")
        }
        return names
    }

    /**
     * True when any of the four visual effects is switched on; rebuildNativeDanmakuItems reserves
     * a special-draw slot only in that case.
     */
    private fun hasEnabledNativeDanmakuEffect(config: Map<*, *>): Boolean {
        return booleanValue(config, "bubbleEffect", false) || booleanValue(config, "badgeEffect", false) || booleanValue(config, "waveEffect", false) ||
            booleanValue(config, "loveEffect", false)
    }

    /**
     * Drives the selected flag of the "off" entry in getSubtitleTracks: the entry is selected
     * exactly when no text track is.
     */
    private fun hasSelectedSubtitle(): Boolean {
        val player: Player = this.player ?: return false
        val groups = player.currentTracks.groups
        return groups.any { group ->
            group.type == C.TRACK_TYPE_TEXT && (0 until group.length).any { group.isTrackSelected(it) }
        }
    }

    /**
     * A fractional Number is truncated, so 2.9 reads as 2.
     */
    private fun intValue(map: Map<*, *>, key: String, fallback: Int): Int {
        return (map[key] as? Number)?.toInt() ?: fallback
    }

    /**
     * The codecs checks let Dolby or DTS tracks count as audio even when their sample MIME type is
     * not audio, which getAudioTracks relies on for mixed groups.
     */
    private fun isAudioLikeFormat(format: Format): Boolean {
        val mime = format.sampleMimeType ?: ""
        val codecs = format.codecs ?: ""
        return mime.startsWith("audio/", ignoreCase = true) ||
            mime.equals("audio/ac3", ignoreCase = true) ||
            mime.equals("audio/eac3", ignoreCase = true) ||
            mime.equals("audio/eac3-joc", ignoreCase = true) ||
            mime.equals("audio/ac4", ignoreCase = true) ||
            mime.equals("audio/vnd.dts", ignoreCase = true) ||
            mime.equals("audio/vnd.dts.hd", ignoreCase = true) ||
            mime.equals("audio/true-hd", ignoreCase = true) ||
            isDolbyAudio(codecs) ||
            isDTSAudio(codecs)
    }

    private fun isDTSAudio(codecs: String?): Boolean {
        if (codecs.isNullOrEmpty()) {
            return false
        }
        return codecs.contains("dts", ignoreCase = true)
    }

    /**
     * "mlpa" is the TrueHD codec string, so TrueHD counts as Dolby here and is also labelled
     * TrueHD by getCodecDisplayName.
     */
    private fun isDolbyAudio(codecs: String?): Boolean {
        return !codecs.isNullOrEmpty() && (
            codecs.contains("ac-3", ignoreCase = true) ||
                codecs.contains("ec-3", ignoreCase = true) ||
                codecs.contains("eac3", ignoreCase = true) ||
                codecs.contains("ac-4", ignoreCase = true) ||
                codecs.contains("mlpa", ignoreCase = true)
            )
    }

    private fun isDolbyVision(codecs: String?): Boolean {
        return !codecs.isNullOrEmpty() && (
            codecs.contains("dvhe", ignoreCase = true) ||
                codecs.contains("dvh1", ignoreCase = true) ||
                codecs.contains("dav1", ignoreCase = true)
            )
    }

    /**
     * Labels that only name a codec or channel layout are dropped from audio labels, because the
     * codec and channel names are appended separately.
     */
    private fun isGenericAudioTechnologyLabel(label: String): Boolean {
        return when (label.trim().lowercase(Locale.ROOT)) {
            "dts-hd", "stereo", "truehd", "vorbis", "5.1", "7.1", "aac", "ac3", "dts", "mp3",
            "ac-3", "eac3", "ec-3", "flac", "mono", "opus", "dts-hd ma" -> true
            else -> false
        }
    }

    private fun isGenericSubtitleTechnologyLabel(label: String): Boolean {
        return when (label.trim().lowercase(Locale.ROOT)) {
            "ass", "dvb", "pgs", "srt", "ssa", "vtt", "cues", "ttml", "tx3g" -> true
            else -> false
        }
    }

    /**
     * PQ (ST 2084) or HLG transfer functions, or a Dolby Vision codec string, mark the track as
     * HDR.
     */
    private fun isHDRVideo(format: Format): Boolean {
        val colorInfo = format.colorInfo
        return colorInfo?.colorTransfer == C.COLOR_TRANSFER_ST2084 ||
            colorInfo?.colorTransfer == C.COLOR_TRANSFER_HLG ||
            isDolbyVision(format.codecs)
    }

    /**
     * Plain substring test on the lowercased Content-Type; for example
     * "application/x-iso9660-image" matches twice.
     */
    internal fun isIsoImageContentType(contentType: String): Boolean {
        val lower = contentType.lowercase(Locale.ROOT)
        return lower.contains("iso9660") || lower.contains("x-iso") || lower.contains("x-udf")
    }

    private fun isIsoPlaybackUrl(url: String): Boolean {
        return isNativeMpvIsoVirtualUrl(url) || isNativeExoIsoImageUrl(url)
    }

    /**
     * These system-audio gaps feed shouldBlockAudioTrackForCurrentSource, which marks such tracks
     * unsupported unless an ISO source prefers the ffmpeg renderer.
     */
    private fun isKnownUnsupportedExoAudioCodec(codecs: String?): Boolean {
        val lower = (codecs ?: "").lowercase(Locale.ROOT)
        return lower.contains("dts") || lower.contains("mlpa") || lower.contains("truehd")
    }

    private fun isKnownUnsupportedExoAudioFormat(mime: String?, codecs: String?): Boolean {
        return isKnownUnsupportedExoAudioMime(mime) || isKnownUnsupportedExoAudioCodec(codecs)
    }

    private fun isKnownUnsupportedExoAudioMime(mime: String?): Boolean {
        val lower = (mime ?: "").lowercase(Locale.ROOT)
        return lower == "audio/vnd.dts" ||
            lower == "audio/vnd.dts.hd" ||
            lower == "audio/true-hd"
    }

    /**
     * Pure substring tests on the lowercased URL, so a match anywhere in host, path or query marks
     * the URL as TS-like. buildMediaItem checks HLS and DASH before this test.
     */
    private fun isLikelyMpegTsStream(url: String): Boolean {
        val lower = url.lowercase(Locale.ROOT)
        return isNativeMpvIsoVirtualUrl(url) ||
            lower.contains("/rtp/") ||
            lower.contains("udpxy") ||
            lower.contains("udp://") ||
            lower.contains("/udp/") ||
            lower.contains(".ts") ||
            lower.contains(".m2ts") ||
            lower.contains(".mts") ||
            lower.contains("type=ts") ||
            lower.contains("format=ts") ||
            lower.contains("type=mpegts") ||
            lower.contains("mime=video/mp2t") ||
            lower.contains("content-type=video/mp2t") ||
            lower.contains("transportstream")
    }

    internal fun isNativeExoIsoImageUrl(url: String): Boolean {
        return try {
            val uri = Uri.parse(url)
            val hasIsoMarker = uri.fragment?.split("&")?.any { it == "selrenix_iso=1" } == true
            val path = (uri.path ?: "").lowercase(Locale.ROOT)
            hasIsoMarker || path.endsWith(".iso")
        } catch (e: Exception) {
            // Fall back to plain text matching when the URL cannot be parsed.
            val lower = url.lowercase(Locale.ROOT)
            lower.contains("selrenix_iso=1") || lower.endsWith(".iso")
        }
    }

    internal fun isNativeMpvIsoVirtualUrl(url: String): Boolean {
        return url.lowercase(Locale.ROOT).contains("/native_mpv_iso/")
    }

    /**
     * Walks the whole cause chain by class name, so wrapped playlist-stuck or behind-live-window
     * errors are found; the message is checked only on the top-level error.
     */
    internal fun isRecoverableLivePlaylistError(error: PlaybackException): Boolean {
        var cause: Throwable? = error
        while (cause != null) {
            val name = cause.javaClass.name
            if (name.contains("PlaylistStuckException") || name.contains("BehindLiveWindowException")) {
                return true
            }
            cause = cause.cause
        }
        val message = error.message ?: ""
        return message.contains("PlaylistStuckException") || message.contains("BehindLiveWindowException")
    }

    /**
     * Writes one line per track group and per track. logTrackGroupsSnapshot is diagnostic only and
     * changes no state.
     */
    internal fun logTrackGroupsSnapshot(reason: String) {
        val player: Player = this.player ?: return
        val url = currentUrl ?: ""
        Log.d(TAG, "\u8f68\u9053\u8bca\u65ad($reason): url=$url groups=${player.currentTracks.groups.size}")
        player.currentTracks.groups.forEachIndexed { groupIndex, group ->
            Log.d(
                TAG,
                "\u8f68\u9053\u7ec4[$groupIndex]: type=${trackTypeName(group.type)} length=${group.length} adaptive=${group.isAdaptiveSupported}"
            )
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                Log.d(
                    TAG,
                    "\u8f68\u9053\u7ec4[$groupIndex][$trackIndex]: mime=${format.sampleMimeType} codecs=${format.codecs}" +
                        " label=${format.label} lang=${format.language} channels=${format.channelCount}" +
                        " bitrate=${format.bitrate} selected=${group.isTrackSelected(trackIndex)}" +
                        " supported=${group.isTrackSupported(trackIndex)} audioLike=${isAudioLikeFormat(format)}"
                )
            }
        }
    }

    /**
     * Same rules as intValue, widened to Long.
     */
    private fun longValue(map: Map<*, *>, key: String, fallback: Long): Long {
        return (map[key] as? Number)?.toLong() ?: fallback
    }

    private fun resolveLiveStreamFlag(url: String, explicitIsLive: Boolean): Boolean {
        if (explicitIsLive) return true
        val lowerUrl = url.lowercase()
        val likelyLiveUrl = lowerUrl.contains("/live/") ||
            lowerUrl.contains("=live") ||
            lowerUrl.contains("live=1") ||
            lowerUrl.startsWith("udp://") ||
            lowerUrl.startsWith("rtp://") ||
            lowerUrl.startsWith("rtsp://") ||
            lowerUrl.contains("udpxy") ||
            lowerUrl.contains("/udp/")
        if (likelyLiveUrl) {
            Log.d(TAG, "未显式传入 isLive，已根据 URL 特征自动启用直播模式")
        }
        return likelyLiveUrl
    }

    /**
     * Live sources, unset durations and negative values all report 0, so Flutter always gets a
     * non-negative duration.
     */
    private fun resolveReportedDurationMs(player: ExoPlayer): Long {
        if (currentIsLiveStream) return 0L
        val duration = player.duration
        return when {
            duration == C.TIME_UNSET -> 0L
            duration < 0L -> 0L
            else -> duration
        }
    }

    /**
     * The faster 100 ms tick is used only while danmaku mode is on and no native danmaku view is
     * attached.
     */
    private fun resolvePositionUpdateIntervalMs(): Long {
        return if (danmakuModeEnabled && nativeDanmakuView == null) {
            POSITION_UPDATE_INTERVAL_DANMAKU_MS
        } else {
            POSITION_UPDATE_INTERVAL_DEFAULT_MS
        }
    }

    private fun nullableInt(map: Map<*, *>, key: String): Int? {
        return (map[key] as? Number)?.toInt()
    }

    /**
     * Entries with null or blank keys are skipped, null values become empty strings, and a non-map
     * input yields no headers.
     */
    private fun parseDrmHeaders(raw: Any?): Map<String, String> {
        val map = raw as? Map<*, *> ?: return emptyMap()
        return map.mapNotNull { (k, v) ->
            val key = k?.toString()?.trim().orEmpty()
            if (key.isEmpty()) return@mapNotNull null
            key to (v?.toString().orEmpty())
        }.toMap()
    }

    /**
     * HTTP(S) keys are used as license URLs as they are. For ClearKey, text starting with "{" is
     * passed through and anything else is wrapped verbatim inside a keys array with type
     * temporary. Other DRM types with a non-HTTP key return null, which drops DRM.
     */
    private fun resolveDrmLicenseUri(keySystem: String, licenseUri: String): String? {
        if (licenseUri.startsWith("http://", ignoreCase = true) ||
            licenseUri.startsWith("https://", ignoreCase = true)
        ) {
            return licenseUri
        }
        if (keySystem.contains(DRM_TYPE_CLEARKEY)) {
            return if (licenseUri.startsWith("{")) {
                licenseUri
            } else {
                "{\"keys\":[$licenseUri],\"type\":\"temporary\"}"
            }
        }
        return null
    }

    /**
     * Only virtual ISO URLs are parsed. A query value such as "4608=chi,4609=eng" gives {4608:
     * chi, 4609: eng}. Entries without "=", with an empty side or with a non-numeric id are
     * skipped, and a repeated id keeps the last value.
     */
    private fun parseIsoTrackLanguageOverrides(mediaUrl: String, queryKey: String): Map<Int, String> {
        if (!isNativeMpvIsoVirtualUrl(mediaUrl)) return emptyMap()
        return try {
            val value = Uri.parse(mediaUrl).getQueryParameter(queryKey).orEmpty()
            if (value.isBlank()) return emptyMap()
            value.split(',')
                .mapNotNull { entry ->
                    val index = entry.indexOf('=')
                    if (index <= 0 || index >= entry.length - 1) return@mapNotNull null
                    val trackIndex = entry.substring(0, index).toIntOrNull() ?: return@mapNotNull null
                    val language = entry.substring(index + 1).trim()
                    if (language.isBlank()) return@mapNotNull null
                    trackIndex to language
                }
                .toMap()
        } catch (e: Exception) {
            Log.w(TAG, "解析 ISO 轨道语言映射失败($queryKey): ${e.message}")
            emptyMap()
        }
    }

    /**
     * Labels up to 12 characters that look like language codes, or that normalise to a different
     * tag, are replaced by a display name. "chs" becomes the simplified Chinese name, while
     * "Dolby" or "English" stay as they are because neither matches the pattern nor changes when
     * normalised.
     */
    private fun normalizeTrackLabel(label: String): String {
        val trimmed = label.trim()
        if (trimmed.isEmpty()) return ""
        val normalizedLanguage = normalizeLanguageTag(trimmed)
        val looksLikeLanguageCode = Pattern
            .compile("^[a-zA-Z]{2,3}([_-][a-zA-Z]{2,4})?$")
            .matcher(trimmed)
            .matches()
        return if (
            trimmed.length <= 12 &&
            (looksLikeLanguageCode || normalizedLanguage != trimmed.lowercase())
        ) {
            getLanguageDisplayName(trimmed)
        } else {
            trimmed
        }
    }

    /**
     * Track lists are read when the delayed task runs, not at call time, so the event reflects
     * whatever the player reports 150 ms after the selection change.
     */
    private fun notifyTracksChangedSnapshot(delayMs: Long = 150L) {
        handler.postDelayed({
            sendEvent(
                mapOf(
                    "event" to "tracksChanged",
                    "audioTracks" to getAudioTracks(),
                    "videoTracks" to getVideoTracks(),
                    "subtitleTracks" to getSubtitleTracks()
                )
            )
        }, delayMs)
    }

    /**
     * Input is trimmed, lowercased and uses hyphens: "zh_CN" gives zh-Hans, "ENG" gives en,
     * "pt-BR" gives "pt-br" through the default branch, and an empty string gives "und".
     */
    private fun normalizeLanguageTag(rawLanguage: String): String {
        return when (rawLanguage.trim().lowercase().replace('_', '-')) {
            "", "und", "null", "unknown" -> "und"
            "zh-cn", "cn", "zh-sg", "cmn-hans" -> "zh-Hans"
            "zh-hk", "hk", "zh-mo", "zh-tw", "tw", "cmn-hant" -> "zh-Hant"
            "cant", "yue-hant", "zh-yue", "cantonese" -> "yue"
            "ch", "cmn", "chi", "zho" -> "zh"
            "eng" -> "en"
            "jpn", "jp" -> "ja"
            "kor", "kr" -> "ko"
            "rus" -> "ru"
            "fra", "fre" -> "fr"
            "deu", "ger" -> "de"
            "spa", "esl" -> "es"
            "chs" -> "zh-Hans"
            "cht" -> "zh-Hant"
            else -> rawLanguage.trim().lowercase().replace('_', '-')
        }
    }

    /**
     * An ISO query override wins; otherwise a blank or undetermined container language yields
     * null.
     */
    private fun resolveAudioLanguageCode(format: Format): String? {
        getIsoAudioLanguageOverride(format)?.let { return it }
        return format.language
            ?.takeIf { it.isNotBlank() && it != C.LANGUAGE_UNDETERMINED }
            ?.let(::normalizeLanguageTag)
    }

    /**
     * Picks one of the enabled effects at random. When special drawing is not allowed, each item
     * has a 70% chance to stay plain until three in a row were plain; then an effect is forced and
     * the streak resets. With no effect enabled it always returns 0 and resets the streak.
     */
    private fun resolveNativeDanmakuEffect(config: Map<*, *>, allowSpecialDraw: Boolean): Int {
        val enabledEffects = buildList {
            if (booleanValue(config, "bubbleEffect", false)) add(1)
            if (booleanValue(config, "badgeEffect", false)) add(2)
            if (booleanValue(config, "waveEffect", false)) add(4)
            if (booleanValue(config, "loveEffect", false)) add(8)
        }
        if (enabledEffects.isEmpty()) {
            nativeDanmakuNormalSinceEffect = 0
            return 0
        }
        if (!allowSpecialDraw && nativeDanmakuNormalSinceEffect < 3) {
            if (nativeDanmakuBadgeRandom.nextInt(100) >= 30) {
                nativeDanmakuNormalSinceEffect++
                return 0
            }
        }
        nativeDanmakuNormalSinceEffect = 0
        return enabledEffects[nativeDanmakuBadgeRandom.nextInt(enabledEffects.size)]
    }

    /**
     * blockColorful forces white. A non-empty random palette replaces the input colour, and a
     * colour with zero alpha is made opaque, so 0x00FF0000 becomes 0xFFFF0000.
     */
    private fun resolveNativeDanmakuColor(inputColor: Int, config: Map<*, *>): Int {
        if (booleanValue(config, "blockColorful", false)) return Color.WHITE
        val palette = if (booleanValue(config, "randomColorful", false)) {
            colorArray(config, "randomPalette")
        } else {
            IntArray(0)
        }
        val source = if (palette.isNotEmpty()) {
            palette.random()
        } else {
            inputColor
        }
        return if (source.ushr(24) == 0) source or 0xFF000000.toInt() else source
    }

    /**
     * Entries that are not lists of exactly four values are skipped; non-numeric coordinates
     * inside a kept entry become 0.
     */
    private fun rects(config: Map<*, *>, key: String): List<FloatArray> {
        val list = config[key] as? List<*> ?: return emptyList()
        return list.mapNotNull { item ->
            val values = item as? List<*> ?: return@mapNotNull null
            if (values.size != 4) return@mapNotNull null
            FloatArray(4) { index ->
                (values[index] as? Number)?.toFloat() ?: 0f
            }
        }
    }

    /**
     * Rebuilds the scheduler's data from every stored bucket. Each valid bucket is sampled down to
     * dispatchLimit items, and at most one special-draw item is reserved per whole second and
     * placed first. Then the scheduler and view are reset and the sorted load is handed to the
     * loader thread. With no buckets it only resets the scheduler.
     */
    private fun rebuildNativeDanmakuItems() {
        val config = nativeDanmakuConfig
        if (nativeDanmakuBuckets.isEmpty()) {
            nativeDanmakuController.onMediaItemChanged()
            return
        }
        val allItems = mutableListOf<DanmakuItem>()
        val specialDrawSecondBuckets = mutableSetOf<Long>()
        for (rawBucket in nativeDanmakuBuckets) {
            val bucket = rawBucket as? Map<*, *> ?: continue
            val timeMs = longValue(bucket, "timeMs", -1L)
            val rawList = bucket["items"] as? List<*>
            if (rawList == null || timeMs < 0L) continue
            // dispatchLimit defaults to 10 and is at least 1, so selectNativeDanmakuItems always
            // gets a positive limit.
            val limit = intValue(config, "dispatchLimit", 10).coerceAtLeast(1)
            val selected = selectNativeDanmakuItems(rawList, limit)
            // Buckets are grouped by whole second for the one-effect rule, for example timeMs
            // 12345 falls into second 12.
            val secondBucket = timeMs / 1000L
            // Indexes of items that may carry a special draw effect
            val candidates = selected.indices.filter { index ->
                val item = selected[index] as? Map<*, *>
                item != null &&
                    intValue(item, "mode", 1) != 7 &&
                    !(item["content"] as? String).isNullOrBlank()
            }
            val specialDrawIndex = if (
                hasEnabledNativeDanmakuEffect(config) &&
                secondBucket !in specialDrawSecondBuckets &&
                candidates.isNotEmpty()
            ) {
                candidates[nativeDanmakuBadgeRandom.nextInt(candidates.size)]
            } else {
                -1
            }
            val orderedIndexes = ArrayList<Int>(selected.size)
            if (specialDrawIndex >= 0) {
                orderedIndexes += specialDrawIndex
            }
            for (index in selected.indices) {
                if (index != specialDrawIndex) orderedIndexes += index
            }
            for (index in orderedIndexes) {
                val item = selected[index] as? Map<*, *> ?: continue
                val allowSpecialDraw = index == specialDrawIndex &&
                    secondBucket !in specialDrawSecondBuckets
                val nativeItem = toNativeDanmaku(item, timeMs, config, allowSpecialDraw) ?: continue
                // A non-zero effectType marks the second as used, and later buckets in the same
                // second then get allowSpecialDraw false.
                if (nativeItem.effectType != 0) {
                    specialDrawSecondBuckets += secondBucket
                }
                allItems += nativeItem
            }
        }
        val controller = nativeDanmakuController
        // The loader thread is created once and reused across rebuilds; dispose quits it and
        // clears both references.
        if (controller.updateThread == null) {
            val loaderThread = HandlerThread("DanmakuLoader")
            controller.updateThread = loaderThread
            loaderThread.start()
            controller.updateHandler = Handler(loaderThread.looper)
        }
        // The new generation is taken before clearing and is passed to DispatchTask together with
        // the snapshot.
        val generation = controller.generation.incrementAndGet()
        controller.clearPending()
        controller.danmakus = emptyArray()
        controller.resetTimestamps()
        controller.view?.clearDanmakus()
        val snapshot: List<DanmakuItem> = if (allItems.isEmpty()) {
            Collections.emptyList()
        } else {
            ArrayList(allItems)
        }
        val loaderHandler = controller.updateHandler
        // Without a loader handler the sorted array is installed synchronously on the calling
        // thread.
        if (loaderHandler == null) {
            controller.setDanmakus(DanmakuScheduler.toSortedArray(snapshot))
            return
        }
        loaderHandler.post(DispatchTask(controller, snapshot, generation, 0))
    }

    /**
     * Loads fontPath when given, otherwise the named family or sans-serif; any exception falls
     * back to the default sans-serif face. The weight index maps to (index+1)*100 on Android P and
     * later; older versions use bold from index 6, one step later than subtitles.
     */
    private fun resolveNativeDanmakuTypeface(config: Map<*, *>, fontWeight: Int): Typeface {
        val baseTypeface = try {
            val fontPath = config.string("fontPath")?.takeIf { it.isNotBlank() }
            if (fontPath != null) {
                Typeface.createFromFile(fontPath) ?: Typeface.create(
                    config.string("fontFamily") ?: "sans-serif",
                    Typeface.NORMAL
                )
            } else {
                Typeface.create(config.string("fontFamily") ?: "sans-serif", Typeface.NORMAL)
            }
        } catch (e: Exception) {
            Log.w(TAG, "加载弹幕字体失败: ${e.message}")
            Typeface.SANS_SERIF
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(baseTypeface, (fontWeight + 1) * 100, false)
        } else {
            Typeface.create(
                baseTypeface,
                if (fontWeight >= 6) Typeface.BOLD else Typeface.NORMAL
            )
        }
    }

    /**
     * The first candidate that exists as a regular file is loaded and recorded in
     * resolvedSubtitleTypefaceLabel. A Throwable from one path moves on to the next, and if none
     * loads, the sans-serif family is used.
     */
    private fun resolveFixedSubtitleTypeface(): Typeface {
        FIXED_SUBTITLE_FONT_CANDIDATE_PATHS.forEach { path ->
            try {
                val file = File(path)
                if (file.exists() && file.isFile) {
                    resolvedSubtitleTypefaceLabel = path
                    return Typeface.createFromFile(file)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "加载固定字幕字体失败: $path, ${t.message}")
            }
        }
        resolvedSubtitleTypefaceLabel = FIXED_SUBTITLE_FONT_FAMILY
        return Typeface.create(FIXED_SUBTITLE_FONT_FAMILY, Typeface.NORMAL) ?: Typeface.SANS_SERIF
    }

    /**
     * Builds the segmenter lazily and caches it until resetSelfieSegmenter closes and drops it.
     */
    private fun obtainSelfieSegmenter(): Segmenter {
        selfieSegmenter?.let { return it }
        val segmenter = Segmenter()
        selfieSegmenter = segmenter
        return segmenter
    }

    private fun resetSelfieSegmenter() {
        selfieSegmenter?.close()
        selfieSegmenter = null
    }

    
    // 根据视频格式选择重试顺序
    internal fun resolveRetryMimeType(currentUrl: String?): String {
        val url = currentUrl ?: ""
        return if (url.isNotEmpty() && isLikelyMpegTsStream(url)) {
            when (retryCount) {
                1 -> ""
                2 -> MIME_TYPE_OCTET_STREAM
                else -> MimeTypes.APPLICATION_M3U8
            }
        } else {
            when (retryCount) {
                1 -> ""
                2 -> MimeTypes.APPLICATION_MPD
                else -> MimeTypes.APPLICATION_M3U8
            }
        }
    }


    /**
     * An ISO query override wins; otherwise a blank or "und" language yields null and anything
     * else is normalised.
     */
    private fun resolveSubtitleLanguageCode(format: Format): String? {
        getIsoSubtitleLanguageOverride(format)?.let { return it }

        val language = format.language
            ?.takeIf { !it.isBlank() && it != "und" }
            ?: return null
        return normalizeLanguageTag(language)
    }

    /**
     * Nothing happens without a current URL. Once the limit is reached, an error event is sent and
     * no attempt is queued. An attempt already pending blocks a duplicate. The counter is
     * incremented before posting, so the first attempt logs as number 1.
     */
    internal fun scheduleLiveRecoveryAfterEnded() {
        val currentUrl = currentUrl ?: return

        if (liveEndRecoveryCount >= MAX_LIVE_END_RECOVERY_COUNT) {
            Log.w(TAG, "直播流已连续 $liveEndRecoveryCount 次进入 ended，停止自动恢复")
            sendEvent(mapOf(
                "event" to "error",
                "message" to "直播流已结束或当前线路不支持持续播放，请切换线路或播放器。"
            ))
            return
        }

        if (liveEndRecoveryRunnable != null) {
            return
        }

        liveEndRecoveryCount++
        liveEndRecoveryRunnable = ExoPlayerRunnable(this, currentUrl, 0)

        handler.postDelayed(liveEndRecoveryRunnable!!, LIVE_END_RECOVERY_DELAY_MS)
    }

    /**
     * Always posts, even from the main thread, so events are delivered asynchronously but in the
     * order they were sent.
     */
    internal fun sendEvent(event: Map<String, Any?>) {
        handler.post { deliverEvent(this, event) }
    }

    /**
     * While disabled, an empty disabled event is sent every time without deduplication. While
     * enabled, identical rect lists are suppressed, and an empty list after a cleared signature
     * still goes out because "" differs from null.
     */
    private fun sendPersonOcclusionEvent(rects: List<Map<String, Double>>) {
        if (!personOcclusionEnabled) {
            sendEvent(mapOf(
                "event" to "personOcclusion",
                "enabled" to false,
                "rects" to emptyList<Map<String, Double>>(),
            ))
            return
        }

        // 区域未变化时不重复发送
        val signature = rects.joinToString(";") { formatRect(it) }
        if (signature == personOcclusionSignature) {
            return
        }
        personOcclusionSignature = signature
        sendEvent(mapOf(
            "event" to "personOcclusion",
            "enabled" to true,
            "rects" to rects,
        ))
    }

    /**
     * An ISO source that prefers the ffmpeg audio renderer never blocks tracks; every other source
     * blocks DTS and TrueHD formats, which makes getAudioTracks report them unsupported and
     * setAudioTrack ignore them.
     */
    private fun shouldBlockAudioTrackForCurrentSource(mimeType: String?, codecs: String?): Boolean {
        val url = currentUrl
        if (url != null && isIsoPlaybackUrl(url) && preferFfmpegAudioForCurrentSource) {
            return false
        }
        return isKnownUnsupportedExoAudioFormat(mimeType, codecs)
    }

    /**
     * Applies only to ISO sources that neither prefer ffmpeg yet nor have used their one recovery.
     * The lowercased message must name the system audio renderer together with a DTS or TrueHD
     * type, or contain "audio renderer error" or an ffmpeg renderer name. For example
     * "MediaCodecAudioRenderer ... audio/vnd.dts" returns true.
     */
    internal fun shouldRetryIsoAudioWithFfmpeg(errorMessage: String): Boolean {
        if (currentUrl?.let { isIsoPlaybackUrl(it) } != true || ffmpegAudioRecoveryUsedForCurrentSource || preferFfmpegAudioForCurrentSource) {
            return false
        }

        val message = errorMessage.lowercase(Locale.ROOT)
        val containsMediaCodec = "mediacodecaudiorenderer" in message || "decoder init failed" in message
        val containsUnsupportedFormat = "no_unsupported_subtype" in message
            || "audio/vnd.dts" in message
            || "audio/vnd.dts.hd" in message
            || "audio/true-hd" in message
        val containsFfmpegRenderer = "ffmpegaudiorenderer" in message || "ffmpegaudiodecoder" in message
        return (containsMediaCodec && containsUnsupportedFormat) || "audio renderer error" in message || containsFfmpegRenderer
    }

    /**
     * The reverse switch: true only when an ISO source already prefers ffmpeg, has not used its
     * recovery, and some error in the cause chain names the ffmpeg audio decoder or renderer in
     * its class name or message.
     */
    @Suppress("ReturnCount")
    /**
     * --- FFmpeg 后备机制 ---
     */
    internal fun shouldRetryIsoAudioWithoutFfmpeg(error: PlaybackException): Boolean {
        val currentUrl = currentUrl ?: return false
        if (!isIsoPlaybackUrl(currentUrl) || !preferFfmpegAudioForCurrentSource || ffmpegAudioRecoveryUsedForCurrentSource) {
            return false
        }

        var current: Throwable? = error
        while (current != null) {
            val className = current::class.java.name.lowercase(Locale.ROOT)
            val message = current.message?.lowercase(Locale.ROOT).orEmpty()
            if ("ffmpegaudiodecoder" in className ||
                "ffmpegaudiorenderer" in className ||
                "ffmpegaudiodecoder" in message ||
                "ffmpegaudiorenderer" in message) {
                return true
            }
            current = current.cause
        }

        return false
    }

    /**
     * ISO URLs opt in with the query parameter ff_audio=1; any parse failure counts as no.
     */
    private fun shouldPreferFfmpegAudioForIso(url: String): Boolean {
        if (!isIsoPlaybackUrl(url)) {
            return false
        }

        return try {
            Uri.parse(url).getQueryParameter("ff_audio") == "1"
        } catch (_: Exception) {
            false
        }
    }


    /**
     * 判断媒体流是否应该选择最高码率
     * HLS 和 DASH 流不选择，其它流选择最高码率
     */
    @Suppress("ReturnCount")
    private fun shouldPreferHighestBitrate(url: String): Boolean {
        // Uses the same HLS and DASH substrings as buildMediaItem; every other URL asks the track
        // selector for the highest supported bitrate instead of adapting.
        val lowercaseUrl = url.lowercase()

        // HLS (m3u8) 不选择最高码率
        if (lowercaseUrl.contains(".m3u8") ||
            lowercaseUrl.contains("m3u8") ||
            lowercaseUrl.contains("/hls/") ||
            lowercaseUrl.contains("type=m3u8") ||
            lowercaseUrl.contains("type=.m3u8")) {
            return false
        }

        // DASH (mpd) 不选择最高码率
        if (lowercaseUrl.contains(".mpd") ||
            lowercaseUrl.contains("/dash/") ||
            lowercaseUrl.contains("type=mpd") ||
            lowercaseUrl.contains("format=mpd") ||
            lowercaseUrl.contains("dash+xml")) {
            return false
        }

        // 默认情况下选择最高码率
        return true
    }

    // ========================================================================
    // --- 私有业务逻辑 & 事件分发 ---
    // ========================================================================

    /**
     * 检测当前流是否应该使用显式的 TS MediaSource
     * 通过 forcedMimeType 或 URL 特征判断
     */
    private fun shouldUseExplicitTsMediaSource(url: String): Boolean {
        // Any non-null forced type decides on its own, so an empty forced type returns false even
        // for TS-like URLs; only a null forced type falls back to the URL test.
        forcedMimeType?.let { mime ->
            return mime.equals(MimeTypes.VIDEO_MP2T, ignoreCase = true)
        }
        return isLikelyMpegTsStream(url)
    }

    // 3x3 邻域加权平均（中心行列权重加倍），越界像素不参与计算
    private fun smoothedPersonMaskConfidence(
        mask: FloatArray,
        width: Int,
        height: Int,
        row: Int,
        column: Int,
    ): Float {
        // The weights are the product of 1-2-1 row and column factors, giving 4 at the centre, 2
        // at the edges and 1 at the corners, for 16 in total. At a corner pixel only four cells
        // exist (4+2+2+1 = 9), so the average is taken over 9. An in-range pixel always has a
        // weight of at least 4.
        var weightSum = 0
        var sum = 0f
        for (rowOffset in -1..1) {
            val y = row + rowOffset
            if (y >= 0 && y < height) {
                val rowWeight = if (rowOffset == 0) 2 else 1
                val rowStart = y * width
                for (columnOffset in -1..1) {
                    val x = column + columnOffset
                    if (x >= 0 && x < width) {
                        val weight = (if (columnOffset == 0) 2 else 1) * rowWeight
                        sum += mask[rowStart + x] * weight
                        weightSum += weight
                    }
                }
            }
        }
        if (weightSum == 0) {
            return 0f
        }
        return sum / weightSum
    }

    /**
     * Runs only when a pending item, a player and a ready surface all exist. It resets the speed
     * counters so the first reading after loading starts from zero.
     */
    private fun startPendingMediaIfReady() {
        val item = pendingMediaItem
        val targetPlayer = player
        if (item != null && targetPlayer != null && surfaceReady) {
            Log.d(TAG, "条件满足，开始加载待处理的媒体")
            // 重置网络速度监控数据
            bytesTransferred.set(0)
            lastBytesTransferred = 0L
            lastSpeedCalculationTime = System.currentTimeMillis()
            currentNetworkSpeed = 0L

            // 设置媒体并准备播放
            targetPlayer.setMediaItem(item)
            targetPlayer.prepare()

            // 如果需要自动播放，开始播放
            if (pendingAutoPlay) {
                targetPlayer.play()
            }

            // 清除待处理的数据
            pendingMediaItem = null
        } else {
            Log.d(TAG, "startPendingMediaIfReady: 条件不满足 (mediaItem=${item != null}, player=${targetPlayer != null}, surfaceReady=$surfaceReady)")
        }
    }

    /**
     * Starts at most one self-rescheduling capture loop. Each 1200 ms tick captures only when
     * nothing is in flight, the surface is ready, the player is playing and the analysis surface
     * is valid. The loop stops when stopPersonOcclusion removes it, or on its own once occlusion
     * is disabled.
     */
    internal fun startPersonOcclusionIfNeeded() {
        if (!personOcclusionEnabled || personOcclusionRunnable != null) {
            return
        }

        personOcclusionRunnable = object : Runnable {
            override fun run() {
                if (!personOcclusionEnabled) {
                    return
                }

                if (!personOcclusionInFlight && surfaceReady) {
                    val targetPlayer = player
                    if (targetPlayer != null && targetPlayer.isPlaying) {
                        val surface = analysisSurfaceView?.holder?.surface
                        if (surface != null && surface.isValid) {
                            capturePersonOcclusionFrame()
                        }
                    }
                }

                handler.postDelayed(this, PERSON_OCCLUSION_CAPTURE_INTERVAL_MS)
            }
        }
        handler.post(personOcclusionRunnable!!)
    }

    /**
     * Restarts the ticker and resets the speed counters. Speed is recomputed when at least 500 ms
     * have passed, for example 600000 bytes over 600 ms gives 1000000 bytes/s, and no new bytes
     * give 0. The interval is re-read on every tick, and the loop keeps rescheduling even while no
     * player exists.
     */
    private fun startPositionUpdates() {
        stopPositionUpdates()

        // 重置网络速度监控数据
        bytesTransferred.set(0)
        lastBytesTransferred = 0L
        lastSpeedCalculationTime = System.currentTimeMillis()
        currentNetworkSpeed = 0L

        positionUpdateRunnable = object : Runnable {
            override fun run() {
                player?.let {
                    // 计算网络速度
                    val currentTime = System.currentTimeMillis()
                    val timeDiff = currentTime - lastSpeedCalculationTime
                    if (timeDiff >= 500) { // 每500ms更新一次速度
                        val currentBytes = bytesTransferred.get()
                        val bytesDiff = currentBytes - lastBytesTransferred

                        if (timeDiff > 0 && bytesDiff > 0) {
                            // 计算每秒速度（字节/毫秒 * 1000 = 字节/秒）
                            currentNetworkSpeed = (bytesDiff * 1000) / timeDiff
                        } else {
                            currentNetworkSpeed = 0L
                        }

                        lastBytesTransferred = currentBytes
                        lastSpeedCalculationTime = currentTime
                    }

                    val position = it.currentPosition
                    val duration = resolveReportedDurationMs(it)
                    val bufferedPosition = it.bufferedPosition

                    sendEvent(mapOf(
                        "event" to "position",
                        "position" to position,
                        "duration" to duration,
                        "buffered" to bufferedPosition,
                        "networkSpeed" to currentNetworkSpeed, // 添加网络速度信息（字节/秒）
                    ))
                }
                handler.postDelayed(this, resolvePositionUpdateIntervalMs())
            }
        }
        handler.post(positionUpdateRunnable!!)
    }

    /**
     * Clearing the in-flight flag lets a later start capture again, even if an earlier PixelCopy
     * callback is still pending. With clearSignature, an empty occlusion event is also sent.
     */
    private fun stopPersonOcclusion(clearSignature: Boolean) {
        personOcclusionRunnable?.let { handler.removeCallbacks(it) }
        personOcclusionRunnable = null
        personOcclusionInFlight = false
        if (clearSignature) {
            personOcclusionSignature = null
            sendPersonOcclusionEvent(emptyList())
        }
    }

    private fun stopPositionUpdates() {
        positionUpdateRunnable?.let { handler.removeCallbacks(it) }
        positionUpdateRunnable = null
    }

    // 超出数量时按等间距抽取
    private fun selectNativeDanmakuItems(
        items: List<*>,
        maxItems: Int,
    ): List<*> {
        // Keeps the first and last items and spreads the rest evenly: 25 items with a limit of 10
        // keep indexes 0, 2, 5, 8, 10, 13, 16, 18, 21 and 24. A limit of 1 keeps only the middle
        // item.
        if (items.size <= maxItems) {
            return items
        }
        if (maxItems == 1) {
            return listOf(items[items.size / 2])
        }

        return List(maxItems) { index ->
            val itemIndex = (((items.size - 1).toLong() * index) / (maxItems - 1)).toInt()
            items[itemIndex]
        }
    }

    private fun Map<*, *>.string(key: String): String? = this[key] as? String

    /**
     * Non-string and blank entries are dropped, and a missing key gives an empty list.
     */
    private fun Map<*, *>.stringList(key: String): List<String> {
        return (this[key] as? List<*>)
            ?.mapNotNull { it as? String }
            ?.filter { it.isNotBlank() }
            .orEmpty()
    }

    /**
     * Returns null for blank content. The time comes from progress, or else from the bucket time.
     * Modes 4, 5 and 7 are kept, and any other mode becomes 1, or 6 in portraitMode. An item that
     * gets an effect is forced to type 1. Mode 7 items are centred and use their own fontSize and
     * the static duration.
     */
    @Suppress("ComplexCondition")
    private fun toNativeDanmaku(
        raw: Map<*, *>,
        fallbackTimeMs: Long,
        options: Map<*, *>,
        allowEffect: Boolean = false,
    ): DanmakuItem? {
        val text = raw["content"] as? String
        if (text.isNullOrBlank()) {
            return null
        }

        val sourceMode = intValue(raw, "mode", 1)
        val timeMs = (raw["progress"] as? Number)?.toLong() ?: fallbackTimeMs
        val fontSizePx = floatValue(
            options,
            "fontSizePx",
            36.0f
        ) / context.resources.displayMetrics.scaledDensity
        val color = resolveNativeDanmakuColor(
            intValue(
                raw,
                "color",
                -1
            ), options
        )
        val type = when (sourceMode) {
            4 -> 4
            5 -> 5
            7 -> 7
            else -> if (booleanValue(options, "portraitMode", false)) 6 else 1
        }
        // The effect is resolved for every item, mode 7 included, so each call advances the
        // plain-item streak and the random sequence.
        val visualEffect = resolveNativeDanmakuEffect(options, allowEffect)
        val finalType = if (visualEffect != 0) 1 else type

        val item = if (finalType == 7) {
            DanmakuItem(
                text,
                timeMs,
                0.5f,
                0.5f,
                color,
                (raw["fontSize"] as? Number)?.toFloat() ?: fontSizePx,
                longValue(options, "staticDurationMs", 5000L),
            )
        } else {
            DanmakuItem(text, timeMs, finalType, color, 0.0f, 0)
        }

        return item.apply {
            if (booleanValue(options, "gradientColorful", false)) {
                val colors = colorArray(options, "gradientPalette")
                if (colors.size >= 2) gradientColors = colors
            }
            if (visualEffect != 0) {
                effectType = visualEffect
                effectLayer = nativeDanmakuBadgeRandom.nextInt(DANMAKU_CHANNEL_COUNT)
                // Badge effects with avatar priority take a random avatar URL and the name at the
                // same index, when that name exists and is not blank.
                if (effectType == 2 &&
                    booleanValue(options, "tmdbActorAvatarPriority", false)
                ) {
                    val avatarUrls = options.stringList("tmdbActorAvatarUrls")
                    if (avatarUrls.isNotEmpty()) {
                        val avatarIndex = nativeDanmakuBadgeRandom.nextInt(avatarUrls.size)
                        imageUrl = avatarUrls[avatarIndex]
                        effectLabel = options.stringList("tmdbActorNames")
                            .getOrNull(avatarIndex)
                            ?.takeIf { it.isNotBlank() }
                    }
                }
            }
        }

    }

    private fun trackTypeName(trackType: Int): String {
        return when (trackType) {
            C.TRACK_TYPE_NONE -> "none"
            C.TRACK_TYPE_UNKNOWN -> "unknown"
            C.TRACK_TYPE_AUDIO -> "audio"
            C.TRACK_TYPE_VIDEO -> "video"
            C.TRACK_TYPE_TEXT -> "text"
            C.TRACK_TYPE_IMAGE -> "image"
            C.TRACK_TYPE_METADATA -> "metadata"
            C.TRACK_TYPE_CAMERA_MOTION -> "camera_motion"
            else -> "type_$trackType"
        }
    }

    /**
     * Without a player only six default keys are returned; volume and video size appear only once
     * a player exists.
     */
    fun getCurrentState(): Map<String, Any?> {
        val currentPlayer = player ?: return mapOf(
            "initialized" to false,
            "position" to 0L,
            "duration" to 0L,
            "buffered" to 0L,
            "isPlaying" to false,
            "playbackSpeed" to 1.0f
        )

        return mapOf(
            "initialized" to true,
            "position" to currentPlayer.currentPosition,
            "duration" to resolveReportedDurationMs(currentPlayer),
            "buffered" to currentPlayer.bufferedPosition,
            "isPlaying" to currentPlayer.isPlaying,
            "playbackSpeed" to currentPlayer.playbackParameters.speed,
            "volume" to currentPlayer.volume,
            "videoWidth" to currentPlayer.videoSize.width,
            "videoHeight" to currentPlayer.videoSize.height
        )
    }

    /**
     * index is the position in the returned list, which setVideoTrack expects; groupIndex and
     * trackIndex locate the format again inside currentTracks.
     */
    @OptIn(UnstableApi::class)
    fun getVideoTracks(): List<Map<String, Any?>> {
        val currentPlayer = player ?: return emptyList()
        val videoTracks = mutableListOf<Map<String, Any?>>()

        for ((groupIndex, group) in currentPlayer.currentTracks.groups.withIndex()) {
            if (group.type == C.TRACK_TYPE_VIDEO) {
                for (trackIndex in 0 until group.length) {
                    val format = group.getTrackFormat(trackIndex)

                    // 构建视频轨道信息
                    videoTracks.add(
                        mapOf(
                            "index" to videoTracks.size,
                            "groupIndex" to groupIndex,
                            "trackIndex" to trackIndex,
                            "label" to (format.label ?: buildVideoLabel(format)),
                            "width" to format.width,
                            "height" to format.height,
                            "frameRate" to format.frameRate,
                            "bitrate" to format.bitrate,
                            "codec" to (format.codecs ?: ""),
                            "selected" to group.isTrackSelected(trackIndex),
                            "isHDR" to isHDRVideo(format),
                            "isDolbyVision" to isDolbyVision(format.codecs)
                        )
                    )
                }
            }
        }

        return videoTracks
    }


    /**
     * A group is scanned when it is an audio group or holds any audio-like format; inside a
     * non-audio group, only audio-like tracks are listed. isSupported combines the player's own
     * support check with the block rule, and index is the list position that setAudioTrack
     * expects.
     */
    fun getAudioTracks(): List<Map<String, Any?>> {
        val currentPlayer = player ?: return emptyList()
        val audioTracks = mutableListOf<Map<String, Any?>>()

        for ((groupIndex, group) in currentPlayer.currentTracks.groups.withIndex()) {
            val groupHasAudioLikeTrack = group.type == C.TRACK_TYPE_AUDIO ||
                (0 until group.length).any { trackIndex ->
                    isAudioLikeFormat(group.getTrackFormat(trackIndex))
                }
            if (!groupHasAudioLikeTrack) {
                continue
            }

            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                if (!isAudioLikeFormat(format) && group.type != C.TRACK_TYPE_AUDIO) {
                    continue
                }

                // 获取音频编码名称
                val codecName = getCodecDisplayName(format.codecs)
                val channelName = getChannelDisplayName(format.channelCount)

                val isSupported = group.isTrackSupported(trackIndex) &&
                    !shouldBlockAudioTrackForCurrentSource(
                        mimeType = format.sampleMimeType,
                        codecs = format.codecs
                    )

                audioTracks.add(
                    mapOf(
                        "index" to audioTracks.size,
                        "groupIndex" to groupIndex,
                        "trackIndex" to trackIndex,
                        "label" to buildAudioLabel(format, audioTracks.size),
                        "language" to (resolveAudioLanguageCode(format) ?: ""),
                        "codec" to (format.codecs ?: ""),
                        "mimeType" to (format.sampleMimeType ?: ""),
                        "codecName" to codecName,
                        "channels" to format.channelCount,
                        "channelName" to channelName,
                        "sampleRate" to format.sampleRate,
                        "bitrate" to format.bitrate,
                        "selected" to group.isTrackSelected(trackIndex),
                        "isDolby" to isDolbyAudio(format.codecs),
                        "isDTS" to isDTSAudio(format.codecs),
                        "isSupported" to isSupported
                    )
                )
            }
        }

        return audioTracks
    }

    /**
     * Entry 0 is always the "off" item with groupIndex -1. Real text tracks start at 1, matching
     * setSubtitleTrack, which treats 0 as disable.
     */
    fun getSubtitleTracks(): List<Map<String, Any?>> {
        val currentPlayer = player ?: return emptyList()
        val subtitleTracks = mutableListOf<Map<String, Any?>>()

        // 添加关闭字幕选项
        subtitleTracks.add(
            mapOf(
                "index" to 0,
                "groupIndex" to -1,
                "trackIndex" to -1,
                "label" to "关闭字幕",
                "language" to "",
                "selected" to !hasSelectedSubtitle()
            )
        )

        for ((groupIndex, group) in currentPlayer.currentTracks.groups.withIndex()) {
            if (group.type == C.TRACK_TYPE_TEXT) {
                for (trackIndex in 0 until group.length) {
                    val format = group.getTrackFormat(trackIndex)

                    subtitleTracks.add(
                        mapOf(
                            "index" to subtitleTracks.size,
                            "groupIndex" to groupIndex,
                            "trackIndex" to trackIndex,
                            "label" to buildSubtitleLabel(format, subtitleTracks.size),
                            "language" to (resolveSubtitleLanguageCode(format) ?: ""),
                            "mimeType" to (format.sampleMimeType ?: ""),
                            "selected" to group.isTrackSelected(trackIndex)
                        )
                    )
                }
            }
        }

        return subtitleTracks
    }

    /**
     * The subtitle defaults to SubRip and is flagged as default. With a current URL, the player is
     * re-prepared with a MediaItem holding that URI and every subtitle added so far, then sought
     * back to the old position and resumed if it was playing. The list is cleared on the next new
     * source or dispose.
     */
    fun addExternalSubtitle(url: String, mimeType: String?, label: String, language: String) {
        val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
            .setMimeType(mimeType ?: MimeTypes.APPLICATION_SUBRIP)
            .setLabel(label)
            .setLanguage(language)
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            .build()

        externalSubtitles.add(subtitle)

        // 如果有当前播放的URL，重新设置MediaItem以添加外挂字幕
        currentUrl?.let { url ->
            val currentPosition = player?.currentPosition ?: 0L
            val wasPlaying = player?.isPlaying ?: false

            val mediaItem = MediaItem.Builder()
                .setUri(Uri.parse(url))
                .setSubtitleConfigurations(externalSubtitles)
                .build()

            player?.setMediaItem(mediaItem)
            player?.prepare()
            player?.seekTo(currentPosition)

            if (wasPlaying) {
                player?.play()
            }
        }

        Log.d(TAG, "添加外挂字幕: $label")
    }

    /**
     * Between begin and end, appended buckets only accumulate; begin, three appends and end cause
     * exactly one rebuild.
     */
    fun beginNativeDanmakuBatch() {
        nativeDanmakuBatchInProgress = true
    }

    fun appendNativeDanmakuBuckets(buckets: List<*>) {
        // Null entries are dropped. Outside a batch, every append rebuilds all items from every
        // stored bucket.
        nativeDanmakuBuckets.addAll(buckets.filterNotNull())
        if (!nativeDanmakuBatchInProgress) {
            rebuildNativeDanmakuItems()
        }
    }

    /**
     * Calling end without a matching begin does nothing, so no extra rebuild happens.
     */
    fun endNativeDanmakuBatch() {
        if (!nativeDanmakuBatchInProgress) {
            return
        }

        nativeDanmakuBatchInProgress = false
        rebuildNativeDanmakuItems()
    }

    /**
     * Drops every stored bucket and resets the effect counters, then lets the scheduler reset for
     * a new media item.
     */
    fun clearNativeDanmakuData() {
        nativeDanmakuBatchInProgress = false
        nativeDanmakuBuckets.clear()
        nativeDanmakuNormalSinceEffect = 0
        nativeWsEffectSecond = Long.MIN_VALUE
        nativeDanmakuController.onMediaItemChanged()
    }

    /**
     * Rebuilds from the stored buckets, which also clears the view before the items are dispatched
     * again.
     */
    fun clearNativeDanmakuScreen() {
        rebuildNativeDanmakuItems()
    }

    /**
     * Identity check, so an older host detaching late cannot remove a newer one.
     */
    fun clearNativeDanmakuView(view: NativeDanmakuHost) {
        if (nativeDanmakuView === view) {
            nativeDanmakuView = null
            nativeDanmakuController.setDanmakuView(null)
        }
    }

    /**
     * Detaches the view, drops the segmenter and releases the player through disposePlayer. It
     * then stops the danmaku scheduler, its view and its listener, and finally quits the loader
     * thread, returning early when none was ever started.
     */
    fun dispose() {
        Log.d(TAG, "释放播放器资源")
        pendingPlayerView?.player = null
        pendingPlayerView = null
        analysisSurfaceView = null
        resetSelfieSegmenter()

        disposePlayer()

        // Tear down the native danmaku controller and its worker thread
        nativeDanmakuController.generation.incrementAndGet()
        nativeDanmakuController.view?.stopRendering()
        nativeDanmakuController.mainHandler.removeCallbacks(nativeDanmakuController.updateTask)
        nativeDanmakuController.player?.removeListener(nativeDanmakuController.listener)
        nativeDanmakuController.view?.release()
        nativeDanmakuController.player = null
        nativeDanmakuController.view = null
        nativeDanmakuController.danmakus = emptyArray()
        nativeDanmakuController.clearPending()
        val workerThread = nativeDanmakuController.updateThread ?: return
        workerThread.quit()
        nativeDanmakuController.updateThread = null
        nativeDanmakuController.updateHandler = null
    }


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
        drmConfig: Map<String, Any?>?
    ) {
        // A call counts as a retry only when retryCount is positive and the URL is unchanged. A
        // new URL with retry state left over resets that state first, so the old source's forced
        // MIME type cannot leak into the new one.
        val isRetryingSameUrl = retryCount > 0 && currentUrl == url
        if (retryCount > 0 && !isRetryingSameUrl) {
            Log.d(TAG, "检测到外部切换新地址，清理上一个源的重试状态 (oldUrl=$currentUrl, newUrl=$url)")
            retryCount = 0
            forcedMimeType = null
        }
        // On a retry with a null drmConfig, the DRM settings of the previous attempt are reused; a
        // fresh source with null gets none.
        val effectiveDrmConfig = drmConfig ?: if (isRetryingSameUrl) lastDrmConfig else null
        val effectiveIsLive = resolveLiveStreamFlag(url, isLive)
        val isNativeMpvIso = isNativeMpvIsoVirtualUrl(url)
        val isNativeIso = isNativeExoIsoImageUrl(url)
        val isIsoStream = isNativeMpvIso || isNativeIso
        val preferExtensionAudioForIso = shouldPreferFfmpegAudioForIso(url)
        // The preserve flag is used up by this call. On a fresh load (retryCount 0), the ISO
        // ffmpeg flags are reset from the URL's ff_audio parameter, unless preservation was
        // requested for the same URL.
        val preserveOnInitialize = preserveIsoAudioRecoveryOnNextInitialize
        preserveIsoAudioRecoveryOnNextInitialize = false
        if (retryCount == 0 && (!preserveOnInitialize || currentUrl != url)) {
            preferFfmpegAudioForCurrentSource = preferExtensionAudioForIso
            ffmpegAudioRecoveryUsedForCurrentSource = false
        }
        Log.d(
            TAG,
            "初始化播放器: $url (retryCount=$retryCount, forcedMimeType=$forcedMimeType, requestedLive=$isLive, resolvedLive=$effectiveIsLive, nativeIsoVirtual=$isNativeMpvIso, nativeExoIso=$isNativeIso, drm=${describeDrmConfigForLog(effectiveDrmConfig)}, preferFfmpegAudio=$preferFfmpegAudioForCurrentSource)"
        )

        // 如果不是重试当前地址，才释放旧播放器
        if (!isRetryingSameUrl) {
            // 释放旧播放器
            disposePlayer()
            // disposePlayer clears currentUrl, so the URL and the ISO language maps are set only
            // after it has run.
            currentUrl = url
            isoSubtitleLanguagesByTrackId = parseIsoTrackLanguageOverrides(url, "sub_lang")
            isoAudioLanguagesByTrackId = parseIsoTrackLanguageOverrides(url, "audio_lang")
            if (isoSubtitleLanguagesByTrackId.isNotEmpty()) {
                Log.d(TAG, "ISO 字幕语言映射: $isoSubtitleLanguagesByTrackId")
            }
            if (isoAudioLanguagesByTrackId.isNotEmpty()) {
                Log.d(TAG, "ISO 音轨语言映射: $isoAudioLanguagesByTrackId")
            }
            isoTrackSnapshotLoggedForCurrentSource = false
            externalSubtitles.clear()
        }

        // 保存参数（用于重试，无论是否重试当前地址都需要更新）
        lastHeaders = headers
        // These are saved on every call, retries included, so live-end recovery replays the most
        // recent settings.
        lastAutoPlay = autoPlay
        lastAllowInsecureSSL = allowInsecureSSL
        lastExpandBuffer = expandBuffer
        lastIsLive = effectiveIsLive
        lastDrmConfig = effectiveDrmConfig
        currentIsLiveStream = effectiveIsLive
        // Each initialize starts live-end recovery from zero and cancels an attempt that is still
        // queued.
        liveEndRecoveryCount = 0
        liveEndRecoveryRunnable?.let { handler.removeCallbacks(it) }
        liveEndRecoveryRunnable = null

        // 创建 TrackSelector
        val preferHighestBitrate = shouldPreferHighestBitrate(url)
        // Tunneling and metadata tracks are turned off for ISO sources, every audio and video cap
        // is lifted, and non-HLS/DASH URLs force the highest supported bitrate.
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
                    .setTrackTypeDisabled(C.TRACK_TYPE_METADATA, isIsoStream)
            )
        }
        Log.d(
            TAG,
            "TrackSelector bitrate policy: preferHighestBitrate=$preferHighestBitrate, metadataDisabled=$isIsoStream, preferFfmpegAudio=${isIsoStream && preferFfmpegAudioForCurrentSource}"
        )

        // ISO sources use the system renderers unless ffmpeg audio is preferred, in which case the
        // ISO audio factory runs with extension renderers on. Every other source always uses the
        // FFmpeg-capable renderers factory with extensions on. Decoder fallback is enabled in both
        // cases.
        val renderersFactory = if (isIsoStream) {
            val extensionMode = if (preferFfmpegAudioForCurrentSource) {
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
            } else {
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
            }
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
                TAG,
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
                Log.d(TAG, "常规流使用 NextLib FFmpeg 扩展音频 renderer")
            }
        }

        // Passes every transfer event to both the bandwidth meter and the byte counter behind the
        // speed readout.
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

        // Empty headers leave the interceptor as it is, so on a same-URL retry the previous
        // headers stay in effect.
        if (headers.isNotEmpty()) {
            headerInterceptor.setHeaders(headers)
            Log.d(TAG, "已设置 ${headers.size} 个全局认证 header")
        }
        
        // 创建 OkHttp 客户端
        val okHttpClient = createOkHttpClient(allowInsecureSSL)
        
        // 创建 OkHttpDataSource Factory
        val okHttpDataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
            .setDefaultRequestProperties(headers)
            .setTransferListener(transferListener)

        // 创建基础数据源工厂
        val baseDataSourceFactory = DefaultDataSource.Factory(context, okHttpDataSourceFactory)
        // The OkHttp factory also sends the headers as default request properties.
        // DefaultDataSource serves local schemes itself and hands network URIs to OkHttp. Only
        // non-live, non-ISO sources get the disk-cache wrapper from ExoPlayerCache.
        val skipCacheForIso = isIsoStream
        val skipCacheForLive = effectiveIsLive
        val dataSourceFactory = when {
            // 直播流和 ISO 播放不使用磁盘缓存
            skipCacheForLive || skipCacheForIso -> {
                if (skipCacheForIso) {
                    Log.d(TAG, "ISO 播放已禁用 Exo 写缓存，直接走 Range 读取")
                } else {
                    Log.d(TAG, "直播流已禁用缓存，避免播放窗口被缓存后提前结束")
                }
                baseDataSourceFactory
            }
            else -> ExoPlayerCache.buildDataSourceFactory(context, baseDataSourceFactory)
        }
        // Only the MPV ISO virtual URL gets multi-PMT mode, ignores splice info streams and gets
        // the ISO-aware readers. Every other source uses single-PMT mode.
        val tsFlags = if (isNativeMpvIso) FLAG_DETECT_ACCESS_UNITS or FLAG_IGNORE_SPLICE_INFO_STREAM or FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS else FLAG_DETECT_ACCESS_UNITS or FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS
        val tsMode = if (isNativeMpvIso) TsExtractor.MODE_MULTI_PMT else TsExtractor.MODE_SINGLE_PMT

        // Passed to the TS extractor as its byte budget for searching timestamps, for both
        // extractor variants.
        val timestampSearchBytes = 1128000

        val extractorsFactory = buildTsExtractorsFactory(
            mode = tsMode,
            flags = tsFlags,
            isoAware = isNativeMpvIso,
            timestampSearchBytes = timestampSearchBytes
        )

        Log.d(TAG, "TsExtractor mode=$tsMode flags=$tsFlags")

        // The ISO profile takes precedence over the expanded one. For ISO sources the
        // time-over-size priority is off, so the 768 MiB target can stop loading before the time
        // goal is reached. Every profile keeps 10 s of back buffer, retained from keyframes.
        val shouldIncreaseBuffer = expandBuffer || skipCacheForIso
        val loadControl = if (expandBuffer || skipCacheForIso) {
            // 启用突破缓存限制或 ISO 虚拟流时增大缓冲
            val minBufferMs = if (skipCacheForIso) ISO_MIN_BUFFER_MS else EXPANDED_MIN_BUFFER_MS
            val maxBufferMs = if (skipCacheForIso) ISO_MAX_BUFFER_MS else EXPANDED_MAX_BUFFER_MS
            val bufferForPlaybackMs = if (skipCacheForIso) ISO_BUFFER_FOR_PLAYBACK_MS else EXPANDED_BUFFER_FOR_PLAYBACK_MS
            val bufferForPlaybackRebufferMs = if (skipCacheForIso) ISO_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS else EXPANDED_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
            val targetBufferBytes = if (skipCacheForIso) ISO_TARGET_BUFFER_BYTES else EXPANDED_TARGET_BUFFER_BYTES
            Log.d(TAG, "LoadControl buffer config: expand=$shouldIncreaseBuffer, isoAggressive=$skipCacheForIso, min=${minBufferMs}ms, max=${maxBufferMs}ms, playback=${bufferForPlaybackMs}ms, rebuffer=${bufferForPlaybackRebufferMs}ms, target=${targetBufferBytes / 1_048_576}MB")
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
            val minBufferMs = DEFAULT_MIN_BUFFER_MS
            val maxBufferMs = DEFAULT_MAX_BUFFER_MS
            val bufferForPlaybackMs = DEFAULT_BUFFER_FOR_PLAYBACK_MS
            val bufferForPlaybackRebufferMs = DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
            val targetBufferBytes = DEFAULT_TARGET_BUFFER_BYTES
            Log.d(TAG, "LoadControl buffer config: expand=$shouldIncreaseBuffer, isoAggressive=$skipCacheForIso, min=${minBufferMs}ms, max=${maxBufferMs}ms, playback=${bufferForPlaybackMs}ms, rebuffer=${bufferForPlaybackRebufferMs}ms, target=${targetBufferBytes / 1_048_576}MB")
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
        
        // The player handles audio focus and pauses when audio becomes noisy. The danmaku
        // scheduler is attached at once, and ISO sources seek to the closest sync frame.
        player = ExoPlayer.Builder(context, renderersFactory)
            .setTrackSelector(trackSelector!!)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)
            )
            .setLoadControl(loadControl)
            .setAudioAttributes(getAudioAttributes(), true)
            .setHandleAudioBecomingNoisy(true)
            .build().also {
                nativeDanmakuController.setPlayer(it)
                // ISO 虚拟流：使用 CLOSEST_SYNC seek，减少大跨度跳转时的追帧读数据
                if (skipCacheForIso) {
                    it.setSeekParameters(SeekParameters.CLOSEST_SYNC)
                    Log.d(TAG, "ISO 播放使用 CLOSEST_SYNC seek，减少大跨度跳转时的追帧读数据")
                }
            }
        
        // 连接 PlayerView（如果已注册）
        if (pendingPlayerView != null) {
            pendingPlayerView?.player = player
            Log.d(TAG, "播放器创建后自动绑定 PlayerView (pendingPlayerView存在)")
        } else {
            Log.w(TAG, "警告: 播放器创建时 pendingPlayerView 为 null，视频可能无法渲染！请确保 SurfaceView 已创建")
        }
        
        // 添加播放器监听器
        player?.addListener(PlayerListener(this))
        
        // 开始更新播放位置
        startPositionUpdates()
        
        // 准备播放
        val mediaItem = buildMediaItem(url, effectiveDrmConfig)
        // Source choice, first match wins: the native ISO source only when no MIME type is forced,
        // then the explicit TS source, then a plain MediaItem through DefaultMediaSourceFactory.
        // The MIME hint chosen by buildMediaItem stays on the item in every case.
        val shouldUseNativeIsoSource = isNativeExoIsoImageUrl(url) && forcedMimeType == null
        val shouldUseExplicitTsSource = shouldUseExplicitTsMediaSource(url)

        Log.d(
            TAG,
            "开始播放媒体 (pendingPlayerView=${pendingPlayerView != null}, autoPlay=$autoPlay, useNativeIsoSource=$shouldUseNativeIsoSource, useExplicitTsSource=$shouldUseExplicitTsSource)"
        )
        Log.d(TAG, "MediaItem URI: ${mediaItem.localConfiguration?.uri}")
        Log.d(TAG, "MediaItem MimeType: ${mediaItem.localConfiguration?.mimeType}")

        if (shouldUseNativeIsoSource) {
            val mediaSource = buildNativeIsoMediaSource(
                mediaItem = mediaItem,
                dataSourceFactory = dataSourceFactory
            )
            player?.setMediaSource(mediaSource)
        } else if (shouldUseExplicitTsSource) {
            // 显式使用 TS 提取器构建 MediaSource
            val mediaSource = buildProgressiveTsMediaSource(
                item = mediaItem,
                dataSourceFactory = dataSourceFactory,
                extractorsFactory = extractorsFactory
            )
            player?.setMediaSource(mediaSource)
        } else {
            player?.setMediaItem(mediaItem)
        }
        player?.prepare()
        
        if (autoPlay) {
            player?.play()
        }
        // Media prepared here directly means any earlier pending item must not be loaded again by
        // a later surface callback.
        pendingMediaItem = null  // 清空暂存的 MediaItem，防止 surface ready 回调重复处理
    }
    
    /**
     * Surface 就绪后恢复播放
     */
    fun onSurfaceReady() {
        // Rebinds the view when it holds another player, loads any pending item, and restarts
        // playback when the player is ready or buffering but not set to play while the last
        // initialize asked for autoplay. Capture starts last, after the surface flag is set.
        surfaceReady = true
        Log.d(TAG, "onSurfaceReady: Surface 真正就绪")
        val currentPlayer = player
        // Surface 就绪后重新绑定 PlayerView
        if (pendingPlayerView != null && currentPlayer != null && pendingPlayerView?.player != currentPlayer) {
            pendingPlayerView?.player = currentPlayer
            Log.d(TAG, "Surface ready 后重新绑定 PlayerView")
        }
        startPendingMediaIfReady()
        if (currentPlayer != null && pendingMediaItem == null
            && (currentPlayer.playbackState == Player.STATE_READY
                    || currentPlayer.playbackState == Player.STATE_BUFFERING)) {
            if (lastAutoPlay && !currentPlayer.playWhenReady) {
                currentPlayer.play()
                Log.d(TAG, "Surface ready 后恢复播放")
            }
        }
        startPersonOcclusionIfNeeded()
    }
    
    /**
     * Surface 销毁
     */
    fun onSurfaceDestroyed() {
        // Stops the capture loop and sends an empty occlusion event; the player itself keeps
        // running.
        surfaceReady = false
        Log.d(TAG, "onSurfaceDestroyed: Surface 已销毁")
        stopPersonOcclusion(clearSignature = true)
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
        pendingPlayerView?.visibility = View.VISIBLE
        // The view is made visible first because stop() hides it.
        player?.play()
    }
    
    /**
     * 注册 PlayerView
     */
    fun registerPlayerView(playerView: PlayerView) {
        // Detaches a different previous view and applies fit mode and subtitle style before
        // binding. A pending item starts here only when the surface is already ready; otherwise
        // onSurfaceReady does it.
        val oldPlayerView = pendingPlayerView
        if (oldPlayerView != null && !oldPlayerView.equals(playerView)) {
            oldPlayerView.player = null
        }
        pendingPlayerView = playerView
        applyVideoFitMode(playerView)
        playerView.visibility = View.VISIBLE
        applySubtitleStyleToView(playerView)
        val currentPlayer = player
        if (currentPlayer != null) {
            playerView.player = currentPlayer
            Log.d(TAG, "PlayerView 已绑定到现有播放器 (surfaceReady=$surfaceReady)")
            // Surface 已就绪时才执行暂存的 MediaItem
            if (surfaceReady) {
                startPendingMediaIfReady()
            }
        } else {
            playerView.player = null
            Log.d(TAG, "PlayerView 已注册，等待播放器初始化")
        }
    }
    
    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }

    /**
     * Live items are ignored unless danmaku are enabled, and are timed at the current playback
     * position. Only one item per elapsed second may get an effect: once an item with an effect is
     * shown, later items in that second have special drawing disallowed.
     */
    fun sendNativeDanmaku(rawItem: Map<*, *>) {
        if (booleanValue(nativeDanmakuConfig, "enabled", false)) {
            val now = SystemClock.elapsedRealtime() / 1000L
            val shouldBacklight = now != nativeWsEffectSecond
            toNativeDanmaku(
                rawItem,
                player?.currentPosition ?: 0L,
                nativeDanmakuConfig,
                shouldBacklight
            )?.let {
                // The second is recorded only when the item has a non-zero effectType, so items
                // without an effect never suppress the backlight for later items in the same
                // second.
                if (it.effectType != 0) {
                    nativeWsEffectSecond = now
                }
                nativeDanmakuController.view?.addDanmaku(it)
            }
        }
    }


    /**
     * A null view stops capture and clears the reported rects; a new view restarts capture only
     * while occlusion is enabled.
     */
    fun setAnalysisSurfaceView(surfaceView: SurfaceView?) {
        analysisSurfaceView = surfaceView
        if (surfaceView == null) {
            stopPersonOcclusion(true)
            return
        }
        if (personOcclusionEnabled) {
            startPersonOcclusionIfNeeded()
        }
    }

    /**
     * index refers to the current getAudioTracks list. Unsupported or blocked tracks are ignored
     * with a warning. Otherwise audio is re-enabled with an override for the chosen track, and a
     * tracks event follows after 150 ms.
     */
    fun setAudioTrack(index: Int) {
        val list = getAudioTracks()
        if (index < 0 || index >= list.size) return
        val track = list[index]
        val isSupported = (track["isSupported"] as? Boolean) ?: true
        val mimeType = track["mimeType"] as? String
        val codec = track["codec"] as? String
        if (!isSupported || shouldBlockAudioTrackForCurrentSource(mimeType, codec)) {
            Log.w(TAG, "忽略不支持的音轨切换: index=$index, track=$track")
            return
        }
        val groupIndex = track["groupIndex"] as? Int ?: return
        val trackIndex = track["trackIndex"] as? Int ?: return
        val currentPlayer = player ?: return
        val groups = currentPlayer.currentTracks.groups
        val group = groups.getOrNull(groupIndex) ?: return
        if (trackSelector != null) {
            trackSelector!!.setParameters(
                trackSelector!!.buildUponParameters()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                    .setOverrideForType(
                        TrackSelectionOverride(group.mediaTrackGroup, trackIndex)
                    )
            )
        }
        notifyTracksChangedSnapshot()
        Log.d(TAG, "切换音轨: index=$index, groupIndex=$groupIndex, trackIndex=$trackIndex")
    }

    fun setDanmakuModeEnabled(enabled: Boolean) {
        danmakuModeEnabled = enabled
    }

    /**
     * Replaces the whole map at once; keys left out fall back to their defaults on the next apply.
     */
    fun setNativeDanmakuConfig(config: Map<*, *>) {
        nativeDanmakuConfig = config
        applyNativeDanmakuConfig()
    }

    /**
     * Order matters: view first, then player, then config, so the config apply sees the attached
     * view; items are rebuilt unless a batch is open.
     */
    fun setNativeDanmakuView(view: NativeDanmakuHost) {
        nativeDanmakuView = view

        nativeDanmakuController.setDanmakuView(view.danmakuView)

        nativeDanmakuController.setPlayer(player)

        applyNativeDanmakuConfig()

        if (!nativeDanmakuBatchInProgress) {
            rebuildNativeDanmakuItems()
        }
    }

    /**
     * Disabling also sends an empty occlusion event through stopPersonOcclusion.
     */
    fun setPersonOcclusionEnabled(enabled: Boolean) {
        personOcclusionEnabled = enabled
        if (enabled) {
            startPersonOcclusionIfNeeded()
        } else {
            stopPersonOcclusion(true)
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        player?.setPlaybackSpeed(speed)
    }

    /**
     * Replaces every style field at once and restyles the current view; views registered later get
     * the same state in registerPlayerView.
     */
    fun setSubtitleStyle(
        fontSize: Float,
        fontWeight: Int,
        strokeWidth: Float,
        paddingH: Int,
        paddingB: Int,
        bgOpacity: Float
    ) {
        subtitleStyleState = SubtitleStyleState(
            fontSize = fontSize,
            fontWeight = fontWeight,
            strokeWidth = strokeWidth,
            paddingH = paddingH,
            paddingB = paddingB,
            bgOpacity = bgOpacity
        )
        pendingPlayerView?.let { applySubtitleStyleToView(it) }
    }

    /**
     * Index 0 disables text tracks. Any other index must point to a real track, whose groupIndex
     * is at least 0; text is re-enabled with an override for that track, and a tracks event
     * follows.
     */
    fun setSubtitleTrack(index: Int) {
        if (index == 0) {
            trackSelector?.setParameters(
                trackSelector!!.buildUponParameters().setTrackTypeDisabled(
                    C.TRACK_TYPE_TEXT, true
                )
            )
            notifyTracksChangedSnapshot()
            Log.d(TAG, "关闭字幕")
            return
        }
        val list = getSubtitleTracks()
        if (index < 0 || index >= list.size) return
        val track = list[index]
        val groupIndex = track["groupIndex"] as? Int ?: return
        val trackIndex = track["trackIndex"] as? Int ?: return
        if (groupIndex < 0) return
        val currentPlayer = player ?: return
        val groups = currentPlayer.currentTracks.groups
        val group = groups.getOrNull(groupIndex) ?: return
        if (trackSelector != null) {
            trackSelector!!.setParameters(
                trackSelector!!.buildUponParameters()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(
                        TrackSelectionOverride(group.mediaTrackGroup, trackIndex)
                    )
            )
        }
        notifyTracksChangedSnapshot()
        Log.d(TAG, "切换字幕轨: index=$index")
    }

    fun setSurface(surface: Surface?) {
        player?.setVideoSurface(surface)
        Log.d(TAG, "设置 Surface: ${if (surface != null) "有效" else "null"}")
    }

    /**
     * Does nothing without a player; otherwise the video renderer type is toggled through the
     * track selector.
     */
    fun setVideoEnabled(enabled: Boolean) {
        if (player == null) return
        if (trackSelector != null) {
            trackSelector!!.setParameters(
                trackSelector!!.buildUponParameters().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !enabled)
            )
        }
        notifyTracksChangedSnapshot()
        Log.d(TAG, "视频轨道状态: enabled=$enabled")
    }

    /**
     * Values outside 0..7 are clamped before the mode is applied.
     */
    fun setVideoFitMode(index: Int) {
        videoFitModeIndex = index.coerceIn(0, 7)
        pendingPlayerView?.let { applyVideoFitMode(it) }
    }

    /**
     * index refers to the current getVideoTracks list; video is re-enabled with an override for
     * that track.
     */
    fun setVideoTrack(index: Int) {
        val list = getVideoTracks()
        if (index < 0 || index >= list.size) return
        val track = list[index]
        val groupIndex = track["groupIndex"] as? Int ?: return
        val trackIndex = track["trackIndex"] as? Int ?: return
        val currentPlayer = player ?: return
        val groups = currentPlayer.currentTracks.groups
        val group = groups.getOrNull(groupIndex) ?: return
        if (trackSelector != null) {
            trackSelector!!.setParameters(
                trackSelector!!.buildUponParameters()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
                    .setOverrideForType(
                        TrackSelectionOverride(group.mediaTrackGroup, trackIndex)
                    )
            )
        }
        notifyTracksChangedSnapshot()
        Log.d(TAG, "切换视频轨: index=$index")
    }

    /**
     * Volume is clamped to 0..1 before it reaches the player.
     */
    fun setVolume(volume: Float) {
        player?.volume = volume.coerceIn(0f, 1f)
    }

    /**
     * Detaches and hides the view, clears the surface, and stops the player and empties its
     * playlist. The player object and currentUrl are kept.
     */
    fun stop() {
        pendingPlayerView?.player = null

        pendingPlayerView?.visibility = View.INVISIBLE
        player?.clearVideoSurface()
        player?.stop()
        player?.clearMediaItems()
        Log.d(TAG, "播放器已停止")
    }

    /**
     * The surface flag is reset only when the view being removed is the registered one; the given
     * view is detached either way.
     */
    fun unregisterPlayerView(playerView: PlayerView) {
        if (pendingPlayerView == playerView) {
            pendingPlayerView = null
            surfaceReady = false
        }
        playerView.player = null
    }

    /**
     * Both fields are volatile because they are written on the main thread and read on OkHttp's
     * request threads.
     */
    class HeaderInterceptor : Interceptor {
        @Volatile
        private var currentHeaders: Map<String, String>? = null
        @Volatile
        var lastResponseContentType: String? = null
            private set

        /**
         * Empty maps are ignored. Accept-Encoding is forced to identity and the lowercase key is
         * removed, so the server sends the body uncompressed.
         */
        fun setHeaders(headers: Map<String, String>) {
            if (headers.isNotEmpty()) {
                val modifiedHeaders = headers.toMutableMap()
                modifiedHeaders["Accept-Encoding"] = "identity"
                modifiedHeaders.remove("accept-encoding")
                currentHeaders = modifiedHeaders
                Log.d(TAG, "HeaderInterceptor: 设置了 ${modifiedHeaders.size} 个全局 header (Accept-Encoding=identity)")
            }
        }

        fun clear() {
            currentHeaders = null
            lastResponseContentType = null
            Log.d(TAG, "HeaderInterceptor: 已清除全局 header")
        }

        /**
         * The stored headers fill only gaps in the request, except Accept-Encoding, which is
         * always overwritten. Without stored headers, only the identity encoding is added. The
         * content type is recorded and the playlist logging runs on every response.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            val headers = currentHeaders
            if (headers != null && headers.isNotEmpty()) {
                val builder = originalRequest.newBuilder()
                for ((key, value) in headers) {
                    if (key.equals("Accept-Encoding", ignoreCase = true)) {
                        builder.header(key, value)
                    } else if (originalRequest.header(key) == null) {
                        builder.header(key, value)
                    }
                }
                val newRequest = builder.build()
                Log.d(
                    TAG, "HeaderInterceptor: 为 ${originalRequest.url} 添加了 ${headers.size} 个 header"
                )
                val response = chain.proceed(newRequest)
                trackResponseContentType(originalRequest, response)
                logM3u8Content(originalRequest.url.toString(), response)
                return response
            }
            val newRequest = originalRequest.newBuilder().header("Accept-Encoding", "identity").build()
            val response = chain.proceed(newRequest)
            trackResponseContentType(originalRequest, response)
            logM3u8Content(originalRequest.url.toString(), response)
            return response
        }

        /**
         * Key, .ts and .m4s paths are skipped, so lastResponseContentType holds the last
         * lowercased type of other responses, such as playlists or media files.
         */
        private fun trackResponseContentType(request: Request, response: Response) {
            val encodedPath = request.url.encodedPath
            if (encodedPath.contains("/key") || encodedPath.endsWith(".ts") || encodedPath.endsWith(".m4s")) {
                return
            }
            response.header("Content-Type")?.let { contentType ->
                lastResponseContentType = contentType.lowercase()
            }
        }

        /**
         * Applies only when the URL or the Content-Type mentions m3u8 or mpegurl. The whole body
         * is buffered, the first 50 lines are logged, and read errors are only logged. The
         * response object is returned unchanged.
         */
        private fun logM3u8Content(url: String, response: Response): Response {

            if (!url.contains(".m3u8") && !url.contains("m3u8") && !(response.header("Content-Type")
                    ?.contains("mpegurl", ignoreCase = true) == true) && !(response.header("Content-Type")
                    ?.contains("m3u8", ignoreCase = true) == true)
            ) {
                return response
            }
            try {
                val body = response.body
                val source = body?.source()
                source?.request(Long.MAX_VALUE)
                // Read from a copy so the body stays intact for the player
                val buffer = source?.buffer?.clone()
                if (buffer != null) {
                    val content = buffer.readUtf8()
                    if (content != null) {
                        Log.d(TAG, "=== M3U8 内容开始 ($url) ===")
                        Log.d(TAG, "Content-Type: ${response.header("Content-Type")}")
                        Log.d(TAG, "Content-Length: ${response.header("Content-Length")}")
                        content.lines().take(50).forEach { line ->
                            Log.d(TAG, "M3U8: $line")
                        }
                        if (content.lines().size > 50) {
                            Log.d(TAG, "M3U8: ... (省略 ${content.lines().size - 50} 行)")
                        }
                        Log.d(TAG, "=== M3U8 内容结束 ===")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "读取 m3u8 内容失败: ${e.message}")
            }
            return response
        }
    }

    /**
     * Defaults: a font size multiplier of 1, weight index 5, stroke 2 (which gives an outline
     * alpha of 174), no padding and a transparent background.
     */
    data class SubtitleStyleState(
        val fontSize: Float = 1.0f,
        val fontWeight: Int = 5,
        val strokeWidth: Float = 2f,
        val paddingH: Int = 0,
        val paddingB: Int = 0,
        val bgOpacity: Float = 0f
    )
    /**
     * Half-open pixel range [startX, endX) within one mask row, after gap bridging and padding.
     */
    data class PersonOcclusionSpan(val startX: Int, val endX: Int)
}
