package com.example.selrenix.exoplayer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import android.view.SurfaceView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsExtractor
import com.github.catvod.net.OkAuthenticator
import com.github.catvod.net.OkHttp
import com.github.catvod.net.OkProxySelector
import danmaku.NativeDanmakuController
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.math.roundToInt
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import segmentation.PersonMask

/**
 * ExoPlayer 管理器
 */
class ExoPlayerManager {
    companion object {
        private const val TAG = "ExoPlayerManager"
    }

    private var player: ExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var analysisSurfaceView: SurfaceView? = null
    /**
     * Bound to the main looper, so PixelCopy callbacks and posted runnables run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var pendingMediaItem: MediaItem? = null
    private var pendingAutoPlay: Boolean = true
    private var personOcclusionInFlight: Boolean = false
    private var liveEndRecoveryRunnable: Runnable? = null
    private var liveEndRecoveryCount: Int = 0
    private var retryCount: Int = 0
    private var currentUrl: String? = null
    private var currentIsLiveStream: Boolean = false
    private var lastIsLive: Boolean = false
    private val externalSubtitles: MutableList<MediaItem.SubtitleConfiguration> = ArrayList()
    private val nativeDanmakuController = NativeDanmakuController()
    private val headerInterceptor = HeaderInterceptor()
    private val loggingInterceptor = HttpLoggingInterceptor()

    private var lastDrmConfig: Map<String, Any?>? = null
    private var forcedMimeType: String? = null
    private var isoAudioLanguagesByTrackId: Map<Int, String> = emptyMap()
    private var isoSubtitleLanguagesByTrackId: Map<Int, String> = emptyMap()

    /**
     * Resolved once, on the first subtitle typeface request.
     */
    private val fixedSubtitleTypeface: Typeface by lazy { resolveFixedSubtitleTypeface() }

    // 将人物掩码按行切成若干归一化矩形（left/top/right/bottom 取值 0..1）
    private fun buildPersonOcclusionRects(mask: PersonMask): List<Map<String, Double>> {
        // Rewind first because asFloatBuffer() starts at the buffer's current position. A buffer
        // holding fewer than width * height floats makes get() throw BufferUnderflowException.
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
                // A pixel counts as person when the smoothed confidence is at least 0.5. The whole
                // grid is classified before any spans are built.
                personRows[y][x] = smoothedPersonMaskConfidence(confidences, width, height, y, x) >= 0.5f
            }
        }
        // Each span becomes one rect exactly one mask row tall. For example, on a 192x108 mask,
        // span [10, 20) on row 5 gives left 10/192, top 5/108, right 20/192, bottom 6/108. A
        // zero-sized mask yields an empty list.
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
        val spans = ArrayList<PersonOcclusionSpan>()
        var x = 0
        while (x < width) {
            while (x < width && !row[x]) {
                x++
            }
            if (x >= width) {
                break
            }
            // end is exclusive. A single false pixel is tolerated, but a second consecutive one
            // ends the span.
            var cursor = x + 1
            var gap = 0
            var end = cursor
            while (cursor < width) {
                if (row[cursor]) {
                    end = cursor + 1
                    gap = 0
                } else {
                    if (gap >= 1) {
                        break
                    }
                    gap++
                }
                cursor++
            }
            // Widening can make neighbouring spans touch or overlap. For example, row T T F T F F
            // T (width 7) gives [0, 5) and [5, 7).
            val start = if (x - 1 < 0) 0 else x - 1
            end = if (end + 1 > width) width else end + 1
            // After widening, a lone pixel is 3 wide, or 2 at an edge. Only a width-1 row produces
            // a span narrower than 2, and it is dropped.
            if (end - start >= 2) {
                spans.add(PersonOcclusionSpan(start, end))
            }
            // cursor stops on the second gap pixel, so the skip loop re-reads it. Every iteration
            // moves x forward, so the loop ends.
            x = cursor
        }
        return spans
    }

    private fun buildProgressiveTsMediaSource(
        item: MediaItem,
        dataSourceFactory: DataSource.Factory,
        extractorsFactory: ExtractorsFactory
    ): MediaSource {
        Log.d(TAG, "\u4f7f\u7528\u663e\u5f0f ProgressiveMediaSource + TsExtractor \u5904\u7406 MPEG-TS \u6d41")
        return ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(item)
    }

    private fun buildSubtitleEdgeColor(outlineWidth: Float): Int {
        // An outline of 0.05 or less gives colour 0, which is fully transparent.
        if (outlineWidth <= 0.05f) {
            return 0
        }
        // Alpha runs from 120 to 255. For example, an outline of 2.5 gives 0.5 * 135 + 120 = 187,
        // and 5.0 or more gives 255.
        val alpha = ((outlineWidth / 5.0f).coerceIn(0.0f, 1.0f) * 135 + 120).toInt().coerceIn(0, 255)
        return Color.argb(alpha, 0, 0, 0)
    }

    private fun buildSubtitleLabel(format: Format, index: Int): String {
        val parts = ArrayList<String>()
        val languageCode = resolveSubtitleLanguageCode(format)
        // A blank display name counts as no name, so a track tag is not shown as an empty part.
        val languageName = languageCode?.let { getLanguageDisplayName(it) }?.takeUnless { it.isBlank() }
        val rawLabel = format.label?.trim() ?: ""
        val code = languageCode ?: ""
        if (rawLabel.isNotEmpty()) {
            val normalized = normalizeTrackLabel(rawLabel)
            // A raw label that only repeats the language name or names a subtitle technology is
            // left out.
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
        // This fallback is reached only when languageName was null or blank.
        if (parts.isEmpty() && code.isNotEmpty()) {
            parts.add(getLanguageDisplayName(code))
        }
        // The index appears only when the track yields nothing else.
        if (parts.isEmpty()) {
            return "\u5b57\u5e55 $index"
        }
        return parts.joinToString(" \u00b7 ")
    }

    private fun buildSubtitleTypeface(weightLevel: Int): Typeface {
        // Levels 0..8 map to weights 100..900. Before API 28 only bold or normal exists, and level
        // 5 (weight 600) and above becomes bold.
        val level = weightLevel.coerceIn(0, 8)
        val weight = (level + 1) * 100
        if (Build.VERSION.SDK_INT >= 28) {
            return Typeface.create(fixedSubtitleTypeface, weight, false)
        }
        return Typeface.create(fixedSubtitleTypeface, if (level >= 5) Typeface.BOLD else Typeface.NORMAL)
    }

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
        // flags only reach the payload reader factory here. The TsExtractor below gets extractor
        // flags 0 and a zero-offset TimestampAdjuster.
        val payloadReaderFactory = IsoAwareTsPayloadReaderFactory(DefaultTsPayloadReaderFactory(flags))
        // Every call creates a new TsExtractor, all sharing one payload reader factory. Only TS is
        // extracted on this path.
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

    private fun buildVideoLabel(format: Format): String {
        val parts = ArrayList<String>()
        val width = format.width
        // Unset Format fields are negative, so each part is added only when known.
        if (width > 0) {
            val height = format.height
            if (height > 0) {
                parts.add("${width}x$height")
            }
        }
        val frameRate = format.frameRate
        if (frameRate > 0.0f) {
            // The frame rate is truncated, not rounded: 29.97 shows as 29fps. The bitrate is in
            // bits per second, so 2500000 shows as 2500kbps.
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
        val surfaceView = analysisSurfaceView ?: return
        if (surfaceView.width <= 0 || surfaceView.height <= 0) {
            return
        }
        // The width is fixed at 192 and the height keeps the view's aspect ratio, clamped to
        // 96..192. A 1920x1080 view gives 108. Extreme aspect ratios are distorted by the clamp.
        val height = (surfaceView.height * 192.0f / surfaceView.width).roundToInt().coerceIn(96, 192)
        val bitmap = Bitmap.createBitmap(192, height, Bitmap.Config.ARGB_8888)
        // Set before the request so a second capture is not started while one is pending. The
        // failure branch clears it and frees the bitmap. On success, both are handed to
        // analyzePersonOcclusionBitmap.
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

    private fun colorArray(map: Map<*, *>, key: String): IntArray {
        // A missing or non-list value gives an empty array. Non-numeric elements are dropped, so
        // the result may be shorter than the list.
        val values = map[key] as? List<*> ?: return IntArray(0)
        return values.mapNotNull { (it as? Number)?.toInt() }.toIntArray()
    }

    private fun createOkHttpClient(trustAllCertificates: Boolean): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .addInterceptor(headerInterceptor)
            .addNetworkInterceptor(loggingInterceptor)
            .connectTimeout(15000L, TimeUnit.MILLISECONDS)
            .readTimeout(30000L, TimeUnit.MILLISECONDS)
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
                // Initialising with a null KeyStore loads the platform default trust store.
                val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                trustManagerFactory.init(null as KeyStore?)
                val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers
                val x509TrustManager = trustManagers.filterIsInstance<X509TrustManager>().first()
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, arrayOf<TrustManager>(x509TrustManager), SecureRandom())
                val socketFactory: SSLSocketFactory = sslContext.socketFactory
                builder.sslSocketFactory(socketFactory, x509TrustManager)
            } catch (e: Exception) {
                Log.w(TAG, "\u521b\u5efa SSL \u7ed5\u8fc7\u5ba2\u6237\u7aef\u5931\u8d25\uff0c\u4f7f\u7528\u9ed8\u8ba4: " + e.message)
            }
        }
        return builder.build()
    }

    private fun describeDrmConfigForLog(drmConfig: Map<String, Any?>?): String {
        if (drmConfig == null) {
            return "none"
        }
        // Only the key's scheme category and the header count are logged. The key itself never
        // reaches the log.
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

    private fun describeRetryStrategy(url: String?, mimeType: String?): String {
        val likelyTs = url != null && isLikelyMpegTsStream(url)
        // An explicit MIME type takes precedence over the URL-based TS heuristic.
        if (!mimeType.isNullOrEmpty()) {
            return when (mimeType) {
                "video/mp2t" -> "\u5f3a\u5236\u4f7f\u7528 MPEG-TS \u683c\u5f0f"
                "application/x-mpegURL" -> "\u5f3a\u5236\u4f7f\u7528 HLS \u683c\u5f0f"
                "application/dash+xml" -> "\u5f3a\u5236\u4f7f\u7528 DASH \u683c\u5f0f"
                "application/octet-stream" -> if (likelyTs) {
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

    private fun disposePlayer() {
        // Position updates, occlusion capture and the recovery runnable are stopped before
        // release, so no queued main-thread work touches the released player.
        stopPositionUpdates()
        stopPersonOcclusion(deactivate = true)
        liveEndRecoveryRunnable?.let { handler.removeCallbacks(it) }
        liveEndRecoveryRunnable = null
        // The danmaku controller is unbound before release so it holds no reference to the
        // released player.
        nativeDanmakuController.bindPlayer(null)
        player?.release()
        player = null
        trackSelector = null
        currentUrl = null
        isoAudioLanguagesByTrackId = emptyMap()
        isoSubtitleLanguagesByTrackId = emptyMap()
        currentIsLiveStream = false
        lastIsLive = false
        lastDrmConfig = null
        // Every per-stream field is reset to its initial value so the next load starts from
        // scratch.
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
        // When there is no '/', the whole id is used. For example, "1/257" gives 257, while "abc"
        // or a null id gives null.
        val id = format.id?.let { it.substringAfterLast('/', it).trim() }
        return (id ?: "").toIntOrNull()
    }

    private fun float(map: Map<*, *>, key: String, default: Float): Float {
        return (map[key] as? Number)?.toFloat() ?: default
    }

    private fun getAudioAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_NONE)
            .build()
    }

    private fun getChannelDisplayName(channelCount: Int): String? {
        return when {
            channelCount == 1 -> "\u5355\u58f0\u9053"
            channelCount == 2 -> "\u7acb\u4f53\u58f0"
            channelCount == 6 -> "5.1\u58f0\u9053"
            channelCount == 8 -> "7.1\u58f0\u9053"
            // Counts 9..16 show as panoramic sound, and other positive counts as "N channels".
            // Zero or an unset value gives null.
            channelCount in 9..16 -> "\u5168\u666f\u58f0"
            channelCount > 0 -> "$channelCount\u58f0\u9053"
            else -> null
        }
    }
}
