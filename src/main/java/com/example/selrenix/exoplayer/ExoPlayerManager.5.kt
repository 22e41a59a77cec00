package com.example.selrenix.exoplayer

import N.j0_2
import N1.z_2
import O1.A6
import O1.A_2
import O1.D7
import O1.Z4_2
import O1.k5_2
import O1.n5_2
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.util.Collections
import java.util.concurrent.Executor
import java.util.regex.Pattern
import kotlin.random.Random
import ui.danmaku.DanmakuItem
import ui.danmaku.DispatchTask
import ui.danmaku.NativeDanmakuController

class ExoPlayerManager {
    private companion object {
        private const val TAG = "ExoPlayerManager"
        private const val DRM_TYPE_CLEARKEY = "clearkey"
        private const val NORMAL_POSITION_UPDATE_INTERVAL_MS = 500L
        private const val DANMAKU_POSITION_UPDATE_INTERVAL_MS = 100L
    }
    private var currentIsLiveStream: Boolean = false
    private var danmakuModeEnabled = false
    private var nativeDanmakuConfig: Map<*, *> = emptyMap<Any, Any?>()
    private val nativeDanmakuBuckets = mutableListOf<Any?>()
    private var nativeDanmakuNormalSinceEffect = 0
    private val nativeDanmakuBadgeRandom = Random.Default
    private var nativeDanmakuView: NativeDanmakuHost? = null
    private var selfieSegmenter: K2.b_2? = null
    private var resolvedSubtitleTypefaceLabel: String? = null
    private val handler = Handler(Looper.getMainLooper())
    private val nativeDanmakuController = NativeDanmakuController()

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

    private fun resolveReportedDurationMs(player: ExoPlayer): Long {
        // Live streams always report 0, as do unset or negative durations.
        if (currentIsLiveStream) return 0L
        val duration = player.duration
        return when {
            duration == C.TIME_UNSET -> 0L
            duration < 0L -> 0L
            else -> duration
        }
    }

    private fun resolvePositionUpdateIntervalMs(): Long {
        // The faster 100 ms interval applies only in danmaku mode without a native danmaku view.
        return if (danmakuModeEnabled && nativeDanmakuView == null) {
            DANMAKU_POSITION_UPDATE_INTERVAL_MS
        } else {
            NORMAL_POSITION_UPDATE_INTERVAL_MS
        }
    }

    private fun nullableInt(map: Map<*, *>, key: String): Int? {
        // Fractional numbers are truncated, so 2.9 becomes 2.
        return (map[key] as? Number)?.toInt()
    }

    private fun parseDrmHeaders(raw: Any?): Map<String, String> {
        // Keys are trimmed, and blank keys are dropped. Null values become empty strings.
        val map = raw as? Map<*, *> ?: return emptyMap()
        return map.mapNotNull { (k, v) ->
            val key = k?.toString()?.trim().orEmpty()
            if (key.isEmpty()) return@mapNotNull null
            key to (v?.toString().orEmpty())
        }.toMap()
    }

    /**
     * http(s) URIs are returned unchanged. For keySystem strings containing "clearkey", JSON text
     * starting with "{" is passed through. Any other text is inserted as-is into the keys array of
     * a temporary ClearKey body. Other key systems yield null.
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
     * Reads a query value such as "0=eng,2=jpn" into {0: "eng", 2: "jpn"}. Entries with no index,
     * no language or a non-numeric index are skipped, and a repeated index keeps its last value.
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

    private fun normalizeTrackLabel(label: String): String {
        val trimmed = label.trim()
        if (trimmed.isEmpty()) return ""
        val normalizedLanguage = normalizeLanguageTag(trimmed)
        val looksLikeLanguageCode = Pattern
            .compile("^[a-zA-Z]{2,3}([_-][a-zA-Z]{2,4})?$")
            .matcher(trimmed)
            .matches()
        // Only labels of 12 characters or fewer that look like a language code, or that normalize
        // to a different tag, are passed to getLanguageDisplayName.
        return if (
            trimmed.length <= 12 &&
            (looksLikeLanguageCode || normalizedLanguage != trimmed.lowercase())
        ) {
            getLanguageDisplayName(trimmed)
        } else {
            trimmed
        }
    }

    private fun notifyTracksChangedSnapshot(delayMs: Long = 150L) {
        // Track lists are read when the posted runnable runs on the main looper, not at call time.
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
     * Unlisted tags are lowercased with '_' replaced by '-', so "pt_BR" becomes "pt-br". Blank
     * input becomes "und".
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

    private fun resolveAudioLanguageCode(format: Format): String? {
        // The ISO override takes precedence. A blank or undetermined format language yields null.
        getIsoAudioLanguageOverride(format)?.let { return it }
        return format.language
            ?.takeIf { it.isNotBlank() && it != C.LANGUAGE_UNDETERMINED }
            ?.let(::normalizeLanguageTag)
    }

    /**
     * Returns one enabled effect flag (1, 2, 4 or 8), or 0 for a normal draw.
     */
    private fun resolveNativeDanmakuEffect(config: Map<*, *>, allowSpecialDraw: Boolean): Int {
        val enabledEffects = buildList {
            if (bool(config, "bubbleEffect", false)) add(1)
            if (bool(config, "badgeEffect", false)) add(2)
            if (bool(config, "waveEffect", false)) add(4)
            if (bool(config, "loveEffect", false)) add(8)
        }
        // Clears the streak counter, so enabling an effect later starts from zero.
        if (enabledEffects.isEmpty()) {
            nativeDanmakuNormalSinceEffect = 0
            return 0
        }
        // Without allowSpecialDraw, each call has a 70% chance to stay normal, but only while
        // fewer than 3 normal draws have happened in a row. The fourth call after three normal
        // draws always gets an effect.
        if (!allowSpecialDraw && nativeDanmakuNormalSinceEffect < 3) {
            if (nativeDanmakuBadgeRandom.nextInt(100) >= 30) {
                nativeDanmakuNormalSinceEffect++
                return 0
            }
        }
        nativeDanmakuNormalSinceEffect = 0
        return enabledEffects[nativeDanmakuBadgeRandom.nextInt(enabledEffects.size)]
    }

    private fun resolveNativeDanmakuColor(inputColor: Int, config: Map<*, *>): Int {
        // blockColorful overrides both the palette and the input colour.
        if (bool(config, "blockColorful", false)) return Color.WHITE
        val palette = if (bool(config, "randomColorful", false)) {
            colorArray(config, "randomPalette")
        } else {
            IntArray(0)
        }
        val source = if (palette.isNotEmpty()) {
            palette.random()
        } else {
            inputColor
        }
        // A colour with a zero alpha byte is made opaque. For example, 0x00FF0000 becomes
        // 0xFFFF0000.
        return if (source.ushr(24) == 0) source or 0xFF000000.toInt() else source
    }

    private fun rects(config: Map<*, *>, key: String): List<FloatArray> {
        val list = config[key] as? List<*> ?: return emptyList()
        return list.mapNotNull { item ->
            val values = item as? List<*> ?: return@mapNotNull null
            // Entries that do not have exactly four items are dropped. Non-numeric values become
            // 0f.
            if (values.size != 4) return@mapNotNull null
            FloatArray(4) { index ->
                (values[index] as? Number)?.toFloat() ?: 0f
            }
        }
    }

    /**
     * Rebuilds every native danmaku item from the stored buckets and hands the snapshot to the
     * loader thread. At most one item per whole second may get a special draw effect.
     */
    private fun rebuildNativeDanmakuItems() {
        val config = nativeDanmakuConfig
        // With no buckets, the controller only gets onMediaItemChanged and no load is posted.
        if (nativeDanmakuBuckets.isEmpty()) {
            nativeDanmakuController.onMediaItemChanged()
            return
        }
        val allItems = mutableListOf<DanmakuItem>()
        val specialDrawSecondBuckets = mutableSetOf<Long>()
        for (rawBucket in nativeDanmakuBuckets) {
            val bucket = rawBucket as? Map<*, *> ?: continue
            val timeMs = getLongOrDefault(bucket, "timeMs", -1L)
            val rawList = bucket["items"] as? List<*>
            if (rawList == null || timeMs < 0L) continue
            // A dispatchLimit of zero or less is raised to 1.
            val limit = getIntOrDefault(config, "dispatchLimit", 10).coerceAtLeast(1)
            val selected = selectNativeDanmakuItems(rawList, limit)
            // Buckets are grouped by whole second, so timeMs 2500 and 2999 both fall in second 2
            // and share one special-draw slot.
            val secondBucket = timeMs / 1000L
            // Indexes of items that may carry a special draw effect
            val candidates = selected.indices.filter { index ->
                val item = selected[index] as? Map<*, *>
                item != null &&
                    getIntOrDefault(item, "mode", 1) != 7 &&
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
            // The special-draw item is converted first, so it can claim its second before the
            // other items in the same bucket are converted.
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
                // A non-zero drawState marks the second as used, and later buckets in the same
                // second then get allowSpecialDraw false.
                if (nativeItem.drawState != 0) {
                    specialDrawSecondBuckets += secondBucket
                }
                allItems += nativeItem
            }
        }
        val controller = nativeDanmakuController
        // The loader thread is created once and reused by later rebuilds.
        if (controller.loaderThread == null) {
            val loaderThread = HandlerThread("DanmakuLoader")
            controller.loaderThread = loaderThread
            loaderThread.start()
            controller.loaderHandler = Handler(loaderThread.looper)
        }
        // Each rebuild takes a new generation value, which is passed to the task along with the
        // snapshot.
        val generation = controller.loadGeneration.incrementAndGet()
        // Pending dispatch, current items and renderer state are cleared before the new load, so
        // old items are not shown alongside the new ones.
        controller.cancelPendingDispatch()
        controller.items = emptyArray()
        controller.resetDispatchState()
        controller.renderer?.reset()
        val snapshot: List<DanmakuItem> = if (allItems.isEmpty()) {
            Collections.emptyList()
        } else {
            ArrayList(allItems)
        }
        val loaderHandler = controller.loaderHandler
        if (loaderHandler == null) {
            controller.applyItems(NativeDanmakuController.prepareItems(snapshot))
            return
        }
        loaderHandler.post(DispatchTask(controller, snapshot, generation, 0))
    }

    private fun resolveNativeDanmakuTypeface(config: Map<*, *>, fontWeight: Int): Typeface {
        val baseTypeface = try {
            val fontPath = string(config, "fontPath")?.takeIf { it.isNotBlank() }
            if (fontPath != null) {
                Typeface.createFromFile(fontPath) ?: Typeface.create(
                    string(config, "fontFamily") ?: "sans-serif",
                    Typeface.NORMAL
                )
            } else {
                Typeface.create(string(config, "fontFamily") ?: "sans-serif", Typeface.NORMAL)
            }
        } catch (e: Exception) {
            Log.w(TAG, "加载弹幕字体失败: ${e.message}")
            Typeface.SANS_SERIF
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // fontWeight is a 0-based index, so 3 maps to weight 400 and 6 maps to 700. Below API
            // 28, only indexes 6 and up become bold.
            Typeface.create(baseTypeface, (fontWeight + 1) * 100, false)
        } else {
            Typeface.create(
                baseTypeface,
                if (fontWeight >= 6) Typeface.BOLD else Typeface.NORMAL
            )
        }
    }

    private fun resolveFixedSubtitleTypeface(): Typeface {
        // The first path that is an existing file wins, and its path is kept as the label. If a
        // path throws, it is logged and the next one is tried.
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
        resolvedSubtitleTypefaceLabel = "sans-serif"
        return Typeface.create("sans-serif", Typeface.NORMAL) ?: Typeface.SANS_SERIF
    }

    /**
     * The segmenter is cached after the first build. resetSelfieSegmenter closes it and clears the
     * cache, so the next call builds a new one.
     */
    private fun obtainSelfieSegmenter(): K2.b_2 {
        selfieSegmenter?.let { return it }
        val options = M2.a_2()
        val mlKitContext = E2.g_2.c()
        val segmenter = L2.a_2(
            (mlKitContext.a(L2.b_2::class.java) as L2.b_2).d(options) as L2.c_2,
            (mlKitContext.a(E2.d_2::class.java) as E2.d_2).a.get() as Executor
        )
        val logger = D7.a()
        val event = n5_2.ON_DEVICE_SEGMENTATION_CREATE
        val elapsedRealtime = SystemClock.elapsedRealtime()
        if (logger.c(event, elapsedRealtime)) {
            logger.i.put(event, elapsedRealtime)
            val logEvent = Z4_2()
            logEvent.f = k5_2.TYPE_THICK
            val optionsInfo = A_2()
            optionsInfo.f = z_2.a(options)
            logEvent.g = A6(optionsInfo)
            val eventBuilder = E.d_2(logEvent, 1)
            val sessionId = logger.b()
            E2.l.INSTANCE.execute(j0_2(logger, eventBuilder, event, sessionId, 1))
        }
        selfieSegmenter = segmenter
        return segmenter
    }

    private fun resetSelfieSegmenter() {
        selfieSegmenter?.let { (it as H2.a_2).close() }
        selfieSegmenter = null
    }
}
