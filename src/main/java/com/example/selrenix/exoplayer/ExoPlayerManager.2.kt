package com.example.selrenix.exoplayer

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.Log
import androidx.annotation.OptIn
import androidx.core.net.toUri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.iso.IsoMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import java.util.Locale
import ui.danmaku.DanmakuConfig
import ui.danmaku.DanmakuConfigBuilder
import ui.danmaku.NativeDanmakuController
import ui.danmaku.TextMeasureTask

@OptIn(UnstableApi::class)
class ExoPlayerManager(private val context: Context) {
    private var videoFitModeIndex = 0
    private var nativeDanmakuView: NativeDanmakuHost? = null
    private val nativeDanmakuController = NativeDanmakuController()
    private var nativeDanmakuConfig: Map<*, *> = emptyMap<Any, Any>()
    var forcedMimeType: String? = null // 外部可赋值的强制 MimeType（重试模式使用）；空字符串表示使用 ExoPlayer 原生识别
    private var resolvedSubtitleTypefaceLabel: String? = null
    private lateinit var subtitleStyleState: SubtitleStyleState
    private fun applyNativeDanmakuConfig() {
        val config = nativeDanmakuConfig
        val enabled = bool(config, "enabled", false)
        val fontSizePx = float_(config, "fontSizePx", 36f).coerceAtLeast(1f)
        // Converts pixels to sp. Example: 36 px at scaledDensity 2 gives 18 sp. fontSizePx is at
        // least 1, so the stroke ratio below never divides by zero.
        val textSize = fontSizePx / context.resources.displayMetrics.scaledDensity
        val maxTracks = nullableInt(config, "maxTracks")?.coerceAtLeast(1)
        val massiveMode = bool(config, "massiveMode", false)
        val densityMaxLine = maxTracks ?: 0
        // With safeArea on, the bottom area gets one line fewer than the track limit, but only
        // when that limit is above 1. Example: maxTracks 6 gives 6 scroll and top lines and 5
        // bottom lines. An unset maxTracks gives 0 everywhere.
        val safeMaxLine = if (bool(config, "safeArea", true) && densityMaxLine > 1) {
            densityMaxLine - 1
        } else {
            densityMaxLine
        }
        val lineGap = float_(config, "strokeWidthPx", 0f).coerceAtLeast(0f)
        val fontWeight = int_(config, "fontWeight", 5).coerceIn(0, 8)
        val builder = DanmakuConfigBuilder()
        builder.durationMs = maxOf(1L, long_(config, "durationMs", 8_000L).coerceAtLeast(1_000L))
        builder.staticDurationMs = maxOf(1L, long_(config, "staticDurationMs", 5_000L).coerceAtLeast(1_000L))
        builder.textSizeSp = maxOf(0f, textSize)
        builder.typeface = resolveNativeDanmakuTypeface(config, fontWeight)
        builder.fakeBold = fontWeight >= 6
        // Transparency is the inverse of opacity. Example: opacity 0.8 gives transparency 0.2.
        builder.transparency = Util.constrainValue(1f - float_(config, "opacity", 1f).coerceIn(0f, 1f), 0f, 1f)
        builder.strokeStyle = if (lineGap > 0f) 2 else 0
        // The stroke is sized relative to the font. Example: strokeWidthPx 3 at 36 px gives about
        // 0.083. A width of 0 turns the stroke style off.
        builder.strokeRatio = Util.constrainValue((lineGap / fontSizePx).coerceIn(0f, 1f), 0f, 1f)
        // Massive mode caps the count at 500. Otherwise the cap is ten per track, or 150 when
        // maxTracks is unset.
        builder.maxDanmakuCount = maxOf(1, if (massiveMode) 500 else (maxTracks ?: 15) * 10)
        builder.maxScrollLines = maxOf(0, densityMaxLine)
        builder.maxTopLines = maxOf(0, densityMaxLine)
        builder.maxBottomLines = maxOf(0, safeMaxLine)
        builder.displayArea = Util.constrainValue(float_(config, "area", 0.5f).coerceIn(0.1f, 1f), 0.01f, 1f)
        builder.lineHeightRatio = maxOf(0.01f, float_(config, "lineHeight", 1f).coerceAtLeast(0.5f))
        builder.scrollVisible = !bool(config, "hideScroll", false)
        builder.topVisible = !bool(config, "hideTop", false)
        builder.bottomVisible = !bool(config, "hideBottom", false)
        // Reverse scrolling follows hideScroll, and advanced danmaku follow hideSpecial, so each
        // pair toggles together.
        builder.reverseScrollVisible = !bool(config, "hideScroll", false)
        builder.specialVisible = !bool(config, "hideSpecial", false)
        builder.advancedVisible = !bool(config, "hideSpecial", false)
        builder.scrollOverlap = massiveMode
        builder.topOverlap = massiveMode
        builder.bottomOverlap = massiveMode
        builder.reverseOverlap = massiveMode
        builder.scrollGapRatio = minOf(
            5f,
            maxOf(0f, float_(config, "scrollGapRatio", if (massiveMode) 0.18f else 1f).coerceIn(0f, 5f))
        )
        // The configured offset is stored negated. With offsetMs 500 the builder holds -500, so
        // the reload below computes position as currentPosition + 500.
        builder.offsetMs = -long_(config, "offsetMs", 0L)
        // 彩色模式：屏蔽彩色与默认为 1，渐变为 3，随机为 2
        builder.colorMode = when {
            // Checked in order, so blockColorful wins over gradient, and gradient wins over
            // random.
            bool(config, "blockColorful", false) -> 1
            bool(config, "gradientColorful", false) -> 3
            bool(config, "randomColorful", false) -> 2
            else -> 1
        }
        val danmakuConfig = DanmakuConfig(builder)

        nativeDanmakuView?.setOcclusionRects(rects(config, "occlusionRects"))

        val controller = nativeDanmakuController
        // Read before the config is replaced, so the comparison below can tell whether the offset
        // changed.
        val previousOffsetMs = controller.config.offsetMs
        controller.config = danmakuConfig
        val attachedView = controller.danmakuView
        if (attachedView != null) {
            attachedView.setConfig(danmakuConfig)
            // 偏移变化后按新的播放位置重新装载时间窗口内的弹幕
            if (previousOffsetMs != danmakuConfig.offsetMs) {
                val player = controller.player
                if (player != null) {
                    // controller.config already holds the new config here, so the window uses the
                    // new offset. Example: position 10000, offset -500, gives 10500; the window is
                    // 10500 - lookBehindMs to 10500 + lookAheadMs.
                    val positionMs = player.currentPosition - controller.config.offsetMs
                    val windowStartMs = positionMs - controller.lookBehindMs
                    controller.windowStartMs = windowStartMs
                    val windowEndMs = controller.lookAheadMs + positionMs
                    controller.windowEndMs = windowEndMs
                    val targetView = controller.danmakuView
                    if (targetView != null) {
                        val items = controller.items
                        val visibleItems = if (items.isEmpty()) {
                            emptyList()
                        } else {
                            controller.itemsInWindow(items, windowStartMs, windowEndMs)
                        }
                        // Under the view lock, and skipped once the view is released: the
                        // generation is bumped and pending items are cleared before the reloaded
                        // window's items are added.
                        synchronized(targetView.lock) {
                            if (!targetView.released) {
                                targetView.generation.incrementAndGet()
                                synchronized(targetView.pendingLock) {
                                    targetView.pendingItems.clear()
                                }
                                if (visibleItems.isNotEmpty()) {
                                    targetView.addItems(visibleItems)
                                }
                            }
                        }
                    }
                }
            }
        }

        nativeDanmakuView?.getDanmakuView()?.let { danView ->
            val waveEffect = bool(config, "waveEffect", false)
            val badgeEffect = bool(config, "badgeEffect", false)
            val bubbleEffect = bool(config, "bubbleEffect", false)
            val loveEffect = bool(config, "loveEffect", false)
            // Headroom is the larger of (bubble 0.4 + wave 0.2) and max(badge 0.95, love 0.3),
            // plus 0.04 when any effect is on. Example: wave with badge gives 0.95 + 0.04 = 0.99.
            synchronized(danView.lock) {
                // 特效需要的额外行高比例
                danView.effectHeadroom = maxOf(
                    (if (bubbleEffect) 0.4f else 0f) + (if (waveEffect) 0.2f else 0f),
                    maxOf(if (badgeEffect) 0.95f else 0f, if (loveEffect) 0.3f else 0f)
                ) + (if (waveEffect || badgeEffect || bubbleEffect || loveEffect) 0.04f else 0f)
                val textSizePx = danView.textSizePx
                val measureTask = TextMeasureTask(danView, textSizePx, 0)
                danView.clearTextCache()
                danView.workerHandler?.post(measureTask)
                // Font metrics must be refreshed before baseLineHeight reads fontTop and
                // fontBottom.
                danView.updateFontMetrics()
                val baseLineHeight = maxOf(
                    danView.fontBottom - danView.fontTop,
                    danView.textSizePx * danView.activeConfig.lineHeightRatio
                )
                // Example: textSizePx 36 with headroom 0.99 adds 35.64 px above the base line
                // height. Tracks are laid out again afterwards with the new height.
                danView.lineHeight = danView.textSizePx * danView.effectHeadroom + baseLineHeight
                danView.layoutScrollTracks()
                danView.layoutTopTracks()
                danView.layoutBottomTracks()
            }
        }
        nativeDanmakuView?.getDanmakuView()?.setBadgeAvatarUrls(stringList(config, "tmdbActorAvatarUrls"))

        val enableController = nativeDanmakuController
        // Config, effects and avatars above are applied on every call; only the enable toggle work
        // is skipped when the state is unchanged.
        if (enableController.enabled == enabled) {
            return
        }
        enableController.enabled = enabled
        val drawView = enableController.danmakuView
        if (drawView != null) {
            drawView.setDrawEnabled(enabled)
            // Disabling also clears the danmaku on screen. Enabling resyncs them to the player
            // position.
            if (!enabled) {
                enableController.danmakuView?.clearDanmaku()
            }
        }
        if (enabled) {
            enableController.syncPosition(true)
        }
        enableController.scheduleUpdate()
    }
    private fun applySubtitleStyleToView(playerView: PlayerView) {
        val style = subtitleStyleState
        val subtitleView = playerView.subtitleView ?: return
        subtitleView.setApplyEmbeddedStyles( false)  // 不使用内嵌样式
        subtitleView.setApplyEmbeddedFontSizes(false)  // 不使用内嵌字号
        // 使用 CaptionStyleCompat 统一设置字幕样式（包含字体、描边、背景）
        // 描边宽度大于 0.05 时启用描边
        val strokeWidthValue = if (style.strokeWidth <= 0.05f) {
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
                strokeWidthValue,  // 边缘类型（描边）
                edgeColor,  // 边缘颜色
                buildSubtitleTypeface(style.fontWeight)  // 字体
            )
        )
        // 设置字幕文字大小（相对视图高度的比例）
        val absoluteTextSize = style.fontSize * 0.0533f // 5.33% * fontSize
        // Example: fontSize 1.5 gives 0.08, i.e. 8% of the view height.
        subtitleView.setFractionalTextSize(absoluteTextSize)
        // 设置底部边距（相对视图高度的比例）
        val bottomPaddingFraction = (style.paddingB / 1000f)
        subtitleView.setBottomPaddingFraction(bottomPaddingFraction)
        // 设置水平边距（通过设置 padding）
        subtitleView.setPadding(style.paddingH, subtitleView.paddingTop, style.paddingH, subtitleView.paddingBottom)
        Log.d(
            "ExoPlayerManager",
            "字幕样式已应用: font=$resolvedSubtitleTypefaceLabel, fontWeight=${style.fontWeight}, strokeWidth=${style.strokeWidth}, fontSize=${style.fontSize}, bgOpacity=${style.bgOpacity}, paddingH=${style.paddingH}, paddingB=${style.paddingB}"
        )
    }
    private fun applyVideoFitMode(playerView: PlayerView) {
        // Indices 2 and 5 both zoom; 0, 3, 4 and any unlisted index fall back to FIT.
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

    private fun bool(map: Map<*, *>, key: String, defaultValue: Boolean): Boolean {
        // A value that is not a Boolean, such as the string "true", falls back to the default.
        return map[key] as? Boolean ?: defaultValue
    }

    /**
     * Parts are ordered as track label, language name, codec, then channels. The label is skipped
     * when it equals the language name or is a generic audio technology label.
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
        // Falls back to the code's display name when the language name was dropped as blank or
        // "未知" and nothing else was found.
        if (parts.isEmpty() && !languageCode.isNullOrEmpty()) {
            parts.add(getLanguageDisplayName(languageCode))
        }
        if (parts.isEmpty()) {
            // Numbering shown to users starts at 1, so index 0 gives "音轨 1".
            return "音轨 ${index + 1}"
        }
        return parts.joinToString(" ")
    }

    private fun buildMediaItem(url: String, drm: Map<String, Any?>? = null): MediaItem {
        val uri = url.toUri()
        val lower = url.lowercase(Locale.ROOT)

        // 如果设置了强制 MimeType，使用传入的值；空字符串表示使用 ExoPlayer 原生识别
        if (forcedMimeType != null) {
            // A forced type overrides every URL check below, including ISO detection.
            if (forcedMimeType!!.isEmpty()) {
                Log.d("ExoPlayerManager", "跳过格式检测，使用 ExoPlayer 原生自动识别 (重试模式)")
                return buildMediaItemWithOptionalDrm(uri, mimeType = null, drm = drm)
            }
            Log.d("ExoPlayerManager", "使用强制 MimeType: $forcedMimeType (重试模式)")
            return buildMediaItemWithOptionalDrm(uri, forcedMimeType, drm = drm)
        }

        // 检测流类型
        val isHls = lower.contains(".m3u8") || lower.contains("m3u8") ||
                lower.contains("/hls/") || lower.contains("type=m3u8") || lower.contains("type=.m3u8")

        val isDash = lower.contains(".mpd") || lower.contains("/dash/") ||
                lower.contains("type=mpd") || lower.contains("format=mpd") || lower.contains("dash+xml")

        val isRtsp = lower.startsWith("rtsp://")
        val isNativeMpegTs = isLikelyMpegTsStream(lower)

        // Order matters: an ISO URL wins over every other match, and HLS wins over DASH when a URL
        // matches both.
        when {
            isNativeExoIsoImageUrl(url) -> {
                Log.d("ExoPlayerManager", "检测到原生 ISO 镜像，交给 Zephyr IsoMediaSource 解析")
                return buildMediaItemWithOptionalDrm(uri, mimeType = null, drm = drm)
            }

            isHls -> {
                Log.d("ExoPlayerManager", "检测到 HLS 流，使用 HLS 解析")
                return buildMediaItemWithOptionalDrm(uri, mimeType = MimeTypes.APPLICATION_M3U8, drm = drm)
            }

            isDash -> {
                Log.d("ExoPlayerManager", "检测到 DASH 流，使用 DASH 解析")
                return buildMediaItemWithOptionalDrm(uri, mimeType = MimeTypes.APPLICATION_MPD, drm = drm)
            }

            isRtsp -> {
                Log.d("ExoPlayerManager", "检测到 RTSP 流，使用 RTSP 解析")
                return buildMediaItemWithOptionalDrm(uri, mimeType = MimeTypes.APPLICATION_RTSP, drm = drm)
            }

            isNativeMpegTs -> {
                Log.d(
                    "ExoPlayerManager",
                    "检测到 ${if (isNativeMpvIsoVirtualUrl(url)) "ISO 虚拟 TS" else "MPEG-TS"}，优先使用 MPEG-TS 解析"
                )
                return buildMediaItemWithOptionalDrm(uri, mimeType = MimeTypes.VIDEO_MP2T, drm = drm)
            }
            else -> {
                // 不指定 MimeType，让 ExoPlayer 自动检测
                Log.d("ExoPlayerManager", "使用默认解析方式")
                return buildMediaItemWithOptionalDrm(uri, mimeType = null, drm = drm)
            }
        }
    }

    private fun buildMediaItemWithOptionalDrm(
        uri: Uri,
        mimeType: String?,
        drm: Map<String, Any?>?
    ): MediaItem {
        val builder = MediaItem.Builder().setUri(uri)
        // An empty MIME type is treated like null, which leaves type detection to ExoPlayer.
        if (mimeType != null && mimeType.isNotEmpty()) {
            builder.setMimeType(mimeType)
        }

        val drmConfig = buildDrmConfiguration(drm)
        if (drmConfig != null) {
            builder.setDrmConfiguration(drmConfig)
            Log.d(
                "ExoPlayerManager",
                "已附加 DRM 配置到 MediaItem: ${describeDrmConfigForLog(drm)}"
            )
        }
        return builder.build()
    }

    private fun buildDrmConfiguration(drm: Map<String, Any?>?): MediaItem.DrmConfiguration? {
        if (drm == null) return null

        // The type is matched by substring after lowercasing; Widevine is checked first.
        val typeRaw = (drm["type"] as? String)?.trim()?.lowercase(Locale.US).orEmpty()
        val keyRaw = (drm["key"] as? String)?.trim().orEmpty()
        // Both a type and a key are required; otherwise the item is built without DRM.
        if (typeRaw.isEmpty() || keyRaw.isEmpty()) return null

        val scheme = when {
            typeRaw.contains("widevine") -> C.WIDEVINE_UUID
            typeRaw.contains("clearkey") -> C.CLEARKEY_UUID
            typeRaw.contains("playready") -> C.PLAYREADY_UUID
            else -> {
                Log.w("ExoPlayerManager", "暂不支持的 DRM 类型: $typeRaw")
                return null
            }
        }

        val licenseUri = resolveDrmLicenseUri(typeRaw, keyRaw)
        // A null or empty license URI also yields no DRM configuration rather than a failure.
        if (licenseUri.isNullOrEmpty()) {
            Log.w("ExoPlayerManager", "DRM 配置缺少 license/key: $typeRaw")
            return null
        }

        return MediaItem.DrmConfiguration.Builder(scheme)
            .setLicenseUri(licenseUri)
            .setLicenseRequestHeaders(parseDrmHeaders(drm["header"]))
            .setForceDefaultLicenseUri(true)
            .setPlayClearContentWithoutKey(true)
            .build()
    }

    private fun buildNativeIsoMediaSource(
        mediaItem: MediaItem,
        dataSourceFactory: DataSource.Factory
    ): MediaSource {
        Log.d("ExoPlayerManager", "使用 Zephyr IsoMediaSource 处理 ISO/BDMV/DVD 镜像")
        return IsoMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
    }
}
