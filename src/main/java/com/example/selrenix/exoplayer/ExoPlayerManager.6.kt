package com.example.selrenix.exoplayer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceView
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import events.EventSink
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import ui.danmaku.DanmakuItem

class ExoPlayerManager(private val context: Context) {
    private companion object {
        private const val TAG = "ExoPlayerManager"
        private const val DANMAKU_CHANNEL_COUNT = 12

        
        // 错误重试配置
        private const val LIVE_END_RECOVERY_DELAY_MS = 600L
        private const val MAX_LIVE_END_RECOVERY_ATTEMPTS = 3

    }

    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private val nativeDanmakuBadgeRandom = Random
    private var eventSink: EventSink? = null
    private var currentUrl: String? = null
    internal var forcedMimeType: String? = null
    internal var lastHeaders: Map<String, String>? = null
    internal var lastAutoPlay: Boolean = false
    internal var lastAllowInsecureSSL: Boolean = false
    private var pendingMediaItem: MediaItem? = null
    private var pendingAutoPlay: Boolean = false
    private var surfaceReady = false

    // 错误重试相关变量
    internal var retryCount = 0
    
    // 根据视频格式选择重试顺序
    private fun resolveRetryMimeType(currentUrl: String?): String {
        val url = currentUrl ?: ""
        return if (url.isNotEmpty() && isLikelyMpegTsStream(url)) {
            // Retry counts 1 and 2 pick fixed types. Every other count, including 0, falls back to
            // the HLS type. TS-like URLs try octet-stream instead of DASH.
            when (retryCount) {
                1 -> ""
                2 -> "application/octet-stream"
                else -> "application/x-mpegURL"
            }
        } else {
            when (retryCount) {
                1 -> ""
                2 -> MimeTypes.APPLICATION_MPD
                else -> MimeTypes.APPLICATION_M3U8
            }
        }
    }

    private var positionUpdateRunnable: Runnable? = null
    private var liveEndRecoveryRunnable: Runnable? = null

    // 网络速度监控
    private val bytesTransferred = AtomicLong(0)
    private var lastBytesTransferred = 0L
    private var lastSpeedCalculationTime = 0L
    private var currentNetworkSpeed = 0L

    private var preferFfmpegAudioForCurrentSource = false
    private var ffmpegAudioRecoveryUsedForCurrentSource = false


    private var analysisSurfaceView: SurfaceView? = null
    internal var lastExpandBuffer: Boolean = false
    internal var lastIsLive: Boolean = false
    internal var liveEndRecoveryCount = 0
    internal var lastDrmConfig: Map<String, Any?>? = null
    private var personOcclusionRunnable: Runnable? = null
    private var personOcclusionInFlight = false
    private var personOcclusionEnabled = false
    private var personOcclusionSignature: String? = null

    private fun resolveSubtitleLanguageCode(format: Format): String? {
        getIsoSubtitleLanguageOverride(format)?.let { return it }

        val language = format.language
            ?.takeIf { !it.isBlank() && it != "und" }
            ?: return null
        return normalizeLanguageTag(language)
    }

    private fun scheduleLiveRecoveryAfterEnded() {
        val currentUrl = currentUrl ?: return

        if (liveEndRecoveryCount >= MAX_LIVE_END_RECOVERY_ATTEMPTS) {
            Log.w(TAG, "直播流已连续 $liveEndRecoveryCount 次进入 ended，停止自动恢复")
            sendEvent(mapOf(
                "event" to "error",
                "message" to "直播流已结束或当前线路不支持持续播放，请切换线路或播放器。"
            ))
            return
        }

        // Only one recovery may be pending. The count rises only when a recovery is scheduled, so
        // at most three run before the error event.
        if (liveEndRecoveryRunnable != null) {
            return
        }

        liveEndRecoveryCount++
        liveEndRecoveryRunnable = Runnable {
            // Cleared before recovering so that a later ended state can schedule the next attempt.
            liveEndRecoveryRunnable = null

            Log.w(TAG, "直播流意外进入 ended，开始第 $liveEndRecoveryCount 次自动恢复 (url=${currentUrl})")

            // A TS source is rebuilt through initialize with the last settings. Other sources seek
            // back to their default position and are prepared again on the existing player.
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

        handler.postDelayed(liveEndRecoveryRunnable!!, LIVE_END_RECOVERY_DELAY_MS)
    }

    private fun sendEvent(event: Map<String, Any?>) {
        // Runs on the main looper, and eventSink is read at delivery time, so a queued event is
        // dropped if the sink is null by then.
        handler.post { eventSink?.success(event) }
    }

    private fun sendPersonOcclusionEvent(rects: List<Map<String, Double>>) {
        // The disabled event is not deduplicated and is sent on every call.
        if (!personOcclusionEnabled) {
            sendEvent(mapOf(
                "event" to "personOcclusion",
                "enabled" to false,
                "rects" to emptyList<Map<String, Double>>(),
            ))
            return
        }

        // 区域未变化时不重复发送
        val signature = rects.joinToString(";") {
            "${it["left"]},${it["top"]},${it["right"]},${it["bottom"]}"
        }
        // Identical rect lists in a row are sent once. Clearing the signature forces the next list
        // out.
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

    private fun shouldBlockAudioTrackForCurrentSource(mimeType: String, codecs: String): Boolean {
        val url = currentUrl
        // An ISO source that asked for FFmpeg audio keeps its audio tracks. Every other source
        // blocks known unsupported formats.
        if (url != null && isIsoPlaybackUrl(url) && preferFfmpegAudioForCurrentSource) {
            return false
        }
        return isKnownUnsupportedExoAudioFormat(mimeType, codecs)
    }

    private fun shouldRetryIsoAudioWithFfmpeg(errorMessage: String): Boolean {
        // FFmpeg recovery is attempted once per ISO source, and not while FFmpeg audio is already
        // preferred.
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
        // Matches either a MediaCodec failure together with an unsupported audio format, any audio
        // renderer error, or any mention of the FFmpeg renderer.
        return (containsMediaCodec && containsUnsupportedFormat) || "audio renderer error" in message || containsFfmpegRenderer
    }

    @Suppress("ReturnCount")
    /**
     * --- FFmpeg 后备机制 ---
     */
    private fun shouldRetryIsoAudioWithoutFfmpeg(error: PlaybackException): Boolean {
        val currentUrl = currentUrl ?: return false
        if (!isIsoPlaybackUrl(currentUrl) || !preferFfmpegAudioForCurrentSource || ffmpegAudioRecoveryUsedForCurrentSource) {
            return false
        }

        // Walks the whole cause chain, because the FFmpeg class or message may sit in a wrapped
        // cause.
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

    private fun shouldPreferFfmpegAudioForIso(url: String): Boolean {
        if (!isIsoPlaybackUrl(url)) {
            return false
        }

        return try {
            // Only the exact value "1" enables the preference, and a URL that fails to parse
            // counts as no preference.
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
        // When forcedMimeType is set, it alone decides, whatever the URL looks like.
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
                        // Weights are 4 for the centre, 2 for edge neighbours and 1 for corners,
                        // 16 in total. At a mask corner only four cells count: 4 + 2 + 2 + 1 = 9,
                        // and the sum is divided by that.
                        val weight = (if (columnOffset == 0) 2 else 1) * rowWeight
                        sum += mask[rowStart + x] * weight
                        weightSum += weight
                    }
                }
            }
        }
        // Guards the division when no neighbour lies inside the mask, which happens when row or
        // column falls outside it.
        if (weightSum == 0) {
            return 0f
        }
        return sum / weightSum
    }

    private fun startPendingMediaIfReady() {
        val item = pendingMediaItem
        val targetPlayer = player
        // Media loads only when the item, the player and the surface are all present. The item is
        // cleared only after loading, so a missing condition leaves it pending.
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

    private fun startPersonOcclusionIfNeeded() {
        // Guards against starting a second capture loop.
        if (!personOcclusionEnabled || personOcclusionRunnable != null) {
            return
        }

        personOcclusionRunnable = object : Runnable {
            override fun run() {
                // Returning here ends the loop without rescheduling. The runnable field stays set,
                // so startPersonOcclusionIfNeeded will not restart the loop until
                // stopPersonOcclusion clears it.
                if (!personOcclusionEnabled) {
                    return
                }

                // A capture is skipped while one is in flight, the surface is not ready or
                // playback is paused. The loop still reschedules every 1200 ms.
                if (!personOcclusionInFlight && surfaceReady) {
                    val targetPlayer = getPlayer()
                    if (targetPlayer != null && targetPlayer.isPlaying) {
                        val surface = analysisSurfaceView?.holder?.surface
                        if (surface != null && surface.isValid) {
                            capturePersonOcclusionFrame()
                        }
                    }
                }

                handler.postDelayed(this, 1200L)
            }
        }
        handler.post(personOcclusionRunnable!!)
    }

    private fun startPositionUpdates() {
        // Removes any earlier loop so that only one position loop posts events.
        stopPositionUpdates()

        // 重置网络速度监控数据
        bytesTransferred.set(0)
        lastBytesTransferred = 0L
        lastSpeedCalculationTime = System.currentTimeMillis()
        currentNetworkSpeed = 0L

        positionUpdateRunnable = object : Runnable {
            override fun run() {
                getPlayer()?.let {
                    // 计算网络速度
                    val currentTime = System.currentTimeMillis()
                    val timeDiff = currentTime - lastSpeedCalculationTime
                    // Between samples the previous speed is sent again, so several position events
                    // can share one value.
                    if (timeDiff >= 500) { // 每500ms更新一次速度
                        val currentBytes = bytesTransferred.get()
                        val bytesDiff = currentBytes - lastBytesTransferred

                        // No new bytes, or a counter that went backwards after a reset, reports 0
                        // instead of a negative speed.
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
                // Reschedules even without a player, so the loop only ends through
                // stopPositionUpdates.
                handler.postDelayed(this, resolvePositionUpdateIntervalMs())
            }
        }
        handler.post(positionUpdateRunnable!!)
    }

    private fun stopPersonOcclusion(clearSignature: Boolean) {
        personOcclusionRunnable?.let { handler.removeCallbacks(it) }
        personOcclusionRunnable = null
        // Resets the in-flight flag so a restarted loop can capture at once.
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
        if (items.size <= maxItems) {
            return items
        }
        if (maxItems == 1) {
            // With one slot the spacing formula would divide by zero, so the middle item is taken
            // instead.
            return listOf(items[items.size / 2])
        }

        return List(maxItems) { index ->
            val itemIndex = (((items.size - 1).toLong() * index) / (maxItems - 1)).toInt()
            items[itemIndex]
        }
    }

    private fun Map<*, *>.string(key: String): String? = this[key] as? String

    private fun Map<*, *>.stringList(key: String): List<String> {
        return (this[key] as? List<*>)
            ?.mapNotNull { it as? String }
            ?.filter { it.isNotBlank() }
            .orEmpty()
    }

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

        val sourceMode = raw.int("mode", 1)
        val timeMs = (raw["progress"] as? Number)?.toLong() ?: fallbackTimeMs
        // The option is divided by scaledDensity, so 36 px at a scaledDensity of 3 gives 12. It is
        // used only for type 7 when the raw item has no fontSize.
        val fontSizePx = options.float(
            "fontSizePx",
            36.0f
        ) / context.resources.displayMetrics.scaledDensity
        val color = resolveNativeDanmakuColor(
            raw.int(
                "color",
                -1
            ), options
        )
        // Modes 4, 5 and 7 pass through. Any other mode becomes 6 in portrait and 1 otherwise.
        val type = when (sourceMode) {
            4 -> 4
            5 -> 5
            7 -> 7
            else -> if (options.bool("portraitMode", false)) 6 else 1
        }
        val visualEffect = resolveNativeDanmakuEffect(options, allowEffect)
        // A visual effect forces type 1 and overrides modes 4, 5 and 7.
        val finalType = if (visualEffect != 0) 1 else type

        val item = if (finalType == 7) {
            DanmakuItem(
                text,
                timeMs,
                0.5f,
                0.5f,
                color,
                (raw["fontSize"] as? Number)?.toFloat() ?: fontSizePx,
                options.long("staticDurationMs", 5000L),
            )
        } else {
            DanmakuItem(text, timeMs, finalType, color, 0.0f, 0)
        }

        return item.apply {
            if (options.bool("gradientColorful", false)) {
                val colors = options.colorArray("gradientPalette")
                // A gradient needs at least two colours; otherwise the item keeps its single
                // colour.
                if (colors.size >= 2) gradientColors = colors
            }
            if (visualEffect != 0) {
                effectType = visualEffect
                // Picks a layer in the range 0 to 11.
                effectLayer = nativeDanmakuBadgeRandom.nextInt(DANMAKU_CHANNEL_COUNT)
                if (effectType == 2 &&
                    options.bool("tmdbActorAvatarPriority", false)
                ) {
                    val avatarUrls = options.stringList("tmdbActorAvatarUrls")
                    if (avatarUrls.isNotEmpty()) {
                        // The same index picks the name, so the label matches the avatar. A
                        // missing or blank name leaves the label null.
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
            -2 -> "none"
            -1 -> "unknown"
            1 -> "audio"
            2 -> "video"
            3 -> "text"
            4 -> "image"
            5 -> "metadata"
            6 -> "camera_motion"
            else -> "type_$trackType"
        }
    }
}
