package com.example.selrenix.exoplayer

import channel.EventSink
import channel.StreamHandler

import inference.ModelInferenceTask

import factory.TaskFactory

import telemetry.EventType
import telemetry.ImageFormat
import telemetry.ImageMetadata
import telemetry.InputType
import telemetry.ModelHolder
import telemetry.ModelInstance
import telemetry.RequestBuilder

import tasks.CompleteListener
import tasks.FailureListener
import tasks.ListenerRegistration
import tasks.SuccessListener
import tasks.Task
import tasks.TaskExecutors

import ui.danmaku.DanmakuScheduler

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.session.LogEventBuilder
import android.util.Log
import android.view.SurfaceView
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerView

import logevent.ChannelContainer
import httplog.HttpLogger
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import badge.BadgeRandom
import badge.BadgeRandomHolder
import okhttp3.logging.HttpLoggingInterceptor

import metadata.MetadataBuilder

import segmentation.SegmentationResult
import segmentation.Segmenter
import vision.InputImage
import modelstore.ModelStore
import executors.ModelExecutor
import detector.DetectorException
import callable.SegmentationCallable
import segmentation.SegmenterImpl
import widget.TaggedHolder

class ExoPlayerManager(private val context: Context) {
    companion object {
        private const val TAG = "ExoPlayerManager"

        // 最大重试次数
        private const val MAX_RETRY_COUNT = 3
        /**
         * Live-end recovery is attempted at most 3 times, each 600 ms after the previous one.
         */
        private const val MAX_LIVE_END_RECOVERY_COUNT = 3
        private const val LIVE_END_RECOVERY_DELAY_MS = 600L
        /**
         * A person-occlusion capture runs every 1200 ms at 192 px wide.
         */
        private const val PERSON_OCCLUSION_CAPTURE_INTERVAL_MS = 1200L
        private const val PERSON_OCCLUSION_CAPTURE_WIDTH = 192
        private const val PERSON_OCCLUSION_THRESHOLD = 0.5f
        private const val PERSON_OCCLUSION_HORIZONTAL_PADDING_PIXELS = 1
        private const val PERSON_OCCLUSION_MIN_SPAN_PIXELS = 2
        private const val PERSON_OCCLUSION_HORIZONTAL_GAP_FILL_PIXELS = 1

        // 网络请求超时时间（毫秒）
        private const val HTTP_CONNECT_TIMEOUT_MS = 15_000L
        private const val HTTP_READ_TIMEOUT_MS = 30_000L

        // 缓冲参数
        private const val DEFAULT_MIN_BUFFER_MS = 8_000
        private const val DEFAULT_MAX_BUFFER_MS = 180_000
        private const val DEFAULT_BUFFER_FOR_PLAYBACK_MS = 1_500
        private const val DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 2_500
        /**
         * 48 * 1024 * 1024 = 50,331,648 bytes (48 MiB).
         */
        private const val DEFAULT_TARGET_BUFFER_BYTES = 48 * 1024 * 1024
        
        private const val EXPANDED_MIN_BUFFER_MS = 15_000
        private const val EXPANDED_MAX_BUFFER_MS = 600_000
        private const val EXPANDED_BUFFER_FOR_PLAYBACK_MS = 1_200
        private const val EXPANDED_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 2_000
        /**
         * 192 MiB = 201,326,592 bytes.
         */
        private const val EXPANDED_TARGET_BUFFER_BYTES = 192 * 1024 * 1024
        
        private const val ISO_MIN_BUFFER_MS = 30_000
        /**
         * 1,800,000 ms is 30 minutes of maximum buffer.
         */
        private const val ISO_MAX_BUFFER_MS = 1_800_000
        private const val ISO_BUFFER_FOR_PLAYBACK_MS = 1_000
        private const val ISO_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 1_500
        /**
         * 768 * 1024 * 1024 = 805,306,368 bytes, which still fits in an Int (max 2,147,483,647).
         */
        private const val ISO_TARGET_BUFFER_BYTES = 768 * 1024 * 1024

        private const val MIME_TYPE_MPEG_TS = "video/mp2t"

        private const val MIME_TYPE_OCTET_STREAM = "application/octet-stream"
        private const val FIXED_SUBTITLE_FONT_FAMILY = "sans-serif"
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
    }

    private var player: ExoPlayer? = null
    private var eventSink: EventSink? = null
    private var currentUrl: String? = null
    private var lastHeaders: Map<String, String> = emptyMap()
    private var lastDrmConfig: Map<String, Any?>? = null
    private var lastIsLive: Boolean = false
    private var lastExpandBuffer: Boolean = false
    private var lastAutoPlay: Boolean = true
    private var lastAllowInsecureSSL = false
    private var retryCount = 0
    private var liveEndRecoveryCount = 0
    private var liveEndRecoveryRunnable: Runnable? = null
    private var currentNetworkSpeed: Long = 0
    private var lastBytesTransferred: Long = 0
    private var currentIsLiveStream: Boolean = false
    private var danmakuModeEnabled = false
    private var nativeDanmakuView: NativeDanmakuHost? = null
    private val nativeDanmakuBadgeRandom: BadgeRandom = BadgeRandomHolder.instance
    private var nativeDanmakuBatchInProgress = false
    private var nativeDanmakuNormalSinceEffect = 0
    /**
     * Starts at Long.MIN_VALUE, which no real second value can equal.
     */
    private var nativeWsEffectSecond: Long = Long.MIN_VALUE
    private var forcedMimeType: String? = null
    private var isoTrackSnapshotLoggedForCurrentSource = false
    private var preferFfmpegAudioForCurrentSource = false
    private var ffmpegAudioRecoveryUsedForCurrentSource = false
    private var preserveIsoAudioRecoveryOnNextInitialize = false
    private var isoSubtitleLanguagesByTrackId: Map<Int, String> = emptyMap()
    private var isoAudioLanguagesByTrackId: Map<Int, String> = emptyMap()
    private var analysisSurfaceView: SurfaceView? = null
    private var surfaceReady = false
    private var positionUpdateRunnable: Runnable? = null
    private var personOcclusionEnabled = false
    private var personOcclusionInFlight = false
    private var personOcclusionRunnable: Runnable? = null
    private var personOcclusionSignature: String? = null
    private var selfieSegmenter: Segmenter? = null

    private fun analyzePersonOcclusionBitmap(bitmap: Bitmap) {
        // elapsedRealtime is monotonic, so constructionMs cannot go negative because of a
        // wall-clock change.
        val requestAtMs = SystemClock.elapsedRealtime()
        val inputImage = InputImage(bitmap)
        val sourceWidth = bitmap.width
        val sourceHeight = bitmap.height
        val byteCount = bitmap.allocationByteCount
        // 取得记录图像构建事件所用的模型实例
        val modelInstance = synchronized(ModelHolder::class.java) {
            // (1 or 2) is 3, so both required-property bits are set and the check below passes
            // without throwing.
            val setProperties = (1 or 2).toByte()
            if (setProperties.toInt() != 3) {
                val missing = StringBuilder()
                if ((setProperties.toInt() and 1) == 0) {
                    missing.append(" enableFirelog")
                }
                if ((setProperties.toInt() and 2) == 0) {
                    missing.append(" firelogEventType")
                }
                throw IllegalStateException("Missing required properties:" + missing.toString())
            }
            val request = RequestBuilder()
            // A JVM monitor is reentrant, so taking the ModelHolder class lock again inside the
            // outer block cannot deadlock. The factory is created once, on first use, under that
            // lock.
            synchronized(ModelHolder::class.java) {
                if (ModelHolder.instanceFactory == null) {
                    ModelHolder.instanceFactory = TaskFactory(1)
                }
                ModelHolder.instanceFactory.get(request) as ModelInstance
            }
        }
        val constructionMs = SystemClock.elapsedRealtime() - requestAtMs
        val eventType = EventType.INPUT_IMAGE_CONSTRUCTION
        val versionTask = modelInstance.versionTask
        val now = SystemClock.elapsedRealtime()
        val lastLogTimes = modelInstance.lastLogTimes
        // 同类事件 30 秒内最多记录一次
        if (lastLogTimes[eventType] == null || now - (lastLogTimes[eventType] as Long) > TimeUnit.SECONDS.toMillis(30L)) {
            lastLogTimes.put(eventType, now)
            val metadataBuilder = MetadataBuilder()
            metadataBuilder.imageFormat = ImageFormat.BITMAP
            metadataBuilder.inputType = InputType.BITMAP
            // Masking with 0x7fffffff clears only the sign bit: 1024 stays 1024, and -1 would
            // become 2147483647.
            metadataBuilder.byteCount = byteCount and 0x7fffffff
            metadataBuilder.height = sourceHeight and 0x7fffffff
            metadataBuilder.width = sourceWidth and 0x7fffffff
            // Same sign-bit mask, widened to Long for the duration.
            metadataBuilder.durationMs = 0x7fffffffffffffffL and constructionMs
            metadataBuilder.rotation = 0
            val imageMetadata = ImageMetadata(metadataBuilder)
            val eventBuilder = LogEventBuilder(10, '\u0000')
            eventBuilder.imageMetadata = imageMetadata
            val logEvent = ChannelContainer(eventBuilder)
            // Uses the version from versionTask only if it succeeded. Otherwise the version is
            // looked up by component name.
            val versionName = if (versionTask.isSuccessful()) {
                versionTask.getResult() as String
            } else {
                ModelStore.instance.lookup(modelInstance.componentName)
            }
            ModelExecutor.INSTANCE.execute(ModelInferenceTask(modelInstance, logEvent, versionName))
        }

        val segmenterImpl = obtainSelfieSegmenter() as SegmenterImpl
        // 检测器已关闭或图像过小时直接得到失败的任务
        val task = synchronized(segmenterImpl) {
            if (segmenterImpl.closed.get()) {
                val error = DetectorException("This detector is already closed!")
                val failedTask = Task()
                failedTask.setException(error)
                failedTask
            } else if (inputImage.width >= 32 && inputImage.height >= 32) {
                segmenterImpl.taskRunner.submit(
                    segmenterImpl.executor,
                    SegmentationCallable(segmenterImpl, inputImage),
                    segmenterImpl.cancellationSource.token as TaggedHolder
                )
            } else {
                val error = DetectorException("InputImage width and height should be at least 32!")
                val failedTask = Task()
                failedTask.setException(error)
                failedTask
            }
        }

        val mainThread = TaskExecutors.MAIN_THREAD
        // The failure branches above return tasks that are already complete before any listener is
        // added, so every add is followed by flushIfComplete.
        task.listeners.add(ListenerRegistration(mainThread, SuccessListener<SegmentationResult> { result ->
            sendPersonOcclusionEvent(buildPersonOcclusionRects(result))
        }))
        task.flushIfComplete()
        task.listeners.add(ListenerRegistration(mainThread, FailureListener { error ->
            if (error.message?.contains("already closed", ignoreCase = true) == true) {
                resetSelfieSegmenter()
            }
            Log.w(TAG, "人像分割失败: ${error.message}", error)
        }))
        task.flushIfComplete()
        // Runs after both success and failure, so the bitmap is recycled exactly here and must not
        // be used afterwards. Clearing the in-flight flag allows the next capture.
        task.listeners.add(ListenerRegistration(mainThread, CompleteListener<SegmentationResult> {
            bitmap.recycle()
            personOcclusionInFlight = false
        }))
        task.flushIfComplete()
    }

    private val bandwidthMeter: DefaultBandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
    private val headerInterceptor = HeaderInterceptor()
    private val loggingInterceptor = HttpLoggingInterceptor(HttpLogger(1)).apply {
        level = HttpLoggingInterceptor.Level.HEADERS
    }

    private val bytesTransferred = AtomicLong(0L)
    private var lastSpeedCalculationTime = System.currentTimeMillis()
    
    private val networkSpeedListener = object : TransferListener {
        override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
        override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
        // Counts only network bytes, and only positive counts. The AtomicLong lets this callback
        // add bytes without sharing a lock with whoever reads the total.
        override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
            if (isNetwork && bytesTransferred > 0) {
                this@ExoPlayerManager.bytesTransferred.addAndGet(bytesTransferred.toLong())
            }
        }
        override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    }
    
    private val eventStreamHandler = object : StreamHandler {
        // While eventSink is null, no listener is attached, so events have nowhere to go.
        override fun onListen(arguments: Any?, events: EventSink?) {
            eventSink = events
            Log.d(TAG, "EventChannel 已连接")
        }
        override fun onCancel(arguments: Any?) {
            eventSink = null
            Log.d(TAG, "EventChannel 已断开")
        }
    }
    private var pendingPlayerView: PlayerView? = null
    private var pendingMediaItem: MediaItem? = null
    private var pendingAutoPlay: Boolean = true
    private var trackSelector: DefaultTrackSelector? = null

    private var subtitleStyleState: SubtitleStyleState = SubtitleStyleState()
    /**
     * Loaded once, on first access, and then reused.
     */
    private val fixedSubtitleTypeface: Typeface by lazy { loadFixedSubtitleTypeface() }
    private var resolvedSubtitleTypefaceLabel: String = FIXED_SUBTITLE_FONT_FAMILY
    private val externalSubtitles: MutableList<MediaItem.SubtitleConfiguration> = mutableListOf()

    private val nativeDanmakuController = DanmakuScheduler()
    private var nativeDanmakuConfig: Map<*, *> = emptyMap<Any?, Any?>()
    private val nativeDanmakuBuckets = mutableListOf<Any>()
    private var videoFitModeIndex = 0

    /**
     * Bound to the main looper, so anything posted here runs on the main thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
}
