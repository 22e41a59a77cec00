package com.example.selrenix.exoplayer

import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale

class ExoPlayerManager {
    companion object {
        private const val TAG = "ExoPlayerManager"

        private fun logOkHttpMessageInternal(message: String) {
            Log.d(TAG, "OkHttp: $message")
        }
    }

    internal var currentUrl: String? = null
    private var player: ExoPlayer? = null
    /**
     * Keyed by the track id that extractTrackIdFromFormat reads from a Format; the override
     * lookups below use these maps.
     */
    private var isoSubtitleLanguagesByTrackId: Map<Int, String> = emptyMap()
    private var isoAudioLanguagesByTrackId: Map<Int, String> = emptyMap()

    /**
     * Created on first use, then the same instance is reused for every later read.
     */
    private val fixedSubtitleTypeface: Typeface by lazy { Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL) }

    /**
     * First match wins, so order matters. "mp4a" is checked after "aac" and "mp3", so a string
     * like "mp4a.40.2" is reported as AAC. Null, empty or unmatched input gives null.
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
     * Null when the format has no extractable track id or no entry for it; otherwise the tag is
     * normalized before use.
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
     * Falls back to the raw input when normalization is blank or Locale yields no display name.
     * For example, an ill-formed tag gives an empty Locale whose name is blank.
     */
    private fun getLanguageDisplayName(language: String): String {
        val normalized = normalizeLanguageTag(language)
        if (normalized.isBlank()) {
            return language
        }
        // These tags are mapped here instead of going through Locale.
        when (normalized) {
            "zh-Hans" -> return "\u7b80\u4f53\u4e2d\u6587"
            "zh-Hant" -> return "\u7e41\u4f53\u4e2d\u6587"
            "zh" -> return "\u4e2d\u6587"
            "und" -> return "\u672a\u77e5"
            "yue" -> return "\u7ca4\u8bed"
        }
        // Locale.forLanguageTag does not throw on ill-formed tags; the catch only guards any other
        // failure.
        val locale = try {
            Locale.forLanguageTag(normalized)
        } catch (e: Exception) {
            null
        }
        // Only the first character is title-cased, using the same locale the name is rendered in.
        val displayName = locale?.getDisplayName(Locale.SIMPLIFIED_CHINESE)
            ?.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.SIMPLIFIED_CHINESE) else it.toString() }
            ?.trim()
        return if (displayName != null && !displayName.isBlank()) displayName else language
    }

    /**
     * For any other type, sampleMimeType wins and codecs is only a fallback.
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
            // A cue track whose codecs is null has no label, rather than "CUES".
            mime.contains("application/x-media3-cues", ignoreCase = true) -> null
            else -> null
        }
    }

    /**
     * Caption and describes-music both collapse into a single "CC" entry. Labels follow a fixed
     * order, and the list is empty when no flag matches.
     */
    private fun getSubtitleRoleDisplayNames(format: Format): List<String> {
        val names = mutableListOf<String>()
        val roleFlags = format.roleFlags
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

    private fun hasEnabledNativeDanmakuEffect(config: Map<*, *>): Boolean {
        return bool(config, "bubbleEffect", false) || bool(config, "badgeEffect", false) || bool(config, "waveEffect", false) ||
            bool(config, "loveEffect", false)
    }

    private fun hasSelectedSubtitle(): Boolean {
        val player: Player = this.player ?: return false
        val groups = player.currentTracks.groups
        return groups.any { group ->
            group.type == C.TRACK_TYPE_TEXT && (0 until group.length).any { group.isTrackSelected(it) }
        }
    }

    /**
     * A missing key or a non-Number value gives the fallback. Doubles are truncated, so 2.9
     * becomes 2.
     */
    private fun int_(map: Map<*, *>, key: String, fallback: Int): Int {
        return (map[key] as? Number)?.toInt() ?: fallback
    }

    /**
     * Any "audio/" MIME already qualifies. The codec checks also admit formats whose MIME is
     * missing or not audio.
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
     * PQ or HLG transfer counts as HDR. A Dolby Vision codec also counts, even when colorInfo is
     * null.
     */
    private fun isHDRVideo(format: Format): Boolean {
        val colorInfo = format.colorInfo
        return colorInfo?.colorTransfer == C.COLOR_TRANSFER_ST2084 ||
            colorInfo?.colorTransfer == C.COLOR_TRANSFER_HLG ||
            isDolbyVision(format.codecs)
    }

    internal fun isIsoImageContentType(contentType: String): Boolean {
        val lower = contentType.lowercase(Locale.ROOT)
        return lower.contains("iso9660") || lower.contains("x-iso") || lower.contains("x-udf")
    }

    private fun isIsoPlaybackUrl(url: String): Boolean {
        return isNativeMpvIsoVirtualUrl(url) || isNativeExoIsoImageUrl(url)
    }

    private fun isKnownUnsupportedExoAudioCodec(codecs: String?): Boolean {
        val lower = (codecs ?: "").lowercase(Locale.ROOT)
        return lower.contains("dts") || lower.contains("mlpa") || lower.contains("truehd")
    }

    private fun isKnownUnsupportedExoAudioFormat(mime: String?, codecs: String?): Boolean {
        return isKnownUnsupportedExoAudioMime(mime) || isKnownUnsupportedExoAudioCodec(codecs)
    }

    private fun isKnownUnsupportedExoAudioMime(mime: String?): Boolean {
        val lower = (mime ?: "").lowercase(Locale.ROOT)
        // Exact, case-insensitive matches only, unlike the codec check, which uses substrings.
        return lower == "audio/vnd.dts".lowercase(Locale.ROOT) ||
            lower == "audio/vnd.dts.hd".lowercase(Locale.ROOT) ||
            lower == "audio/true-hd".lowercase(Locale.ROOT)
    }

    /**
     * Plain substring tests on the lowercased URL, so ".ts" matches anywhere in the path, query or
     * host.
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
            // The marker must be a whole "&"-separated item of the fragment. The ".iso" test looks
            // only at the path, so a query string after it does not hide it.
            val hasIsoMarker = uri.fragment?.split("&")?.any { it == "selrenix_iso=1" } == true
            val path = (uri.path ?: "").lowercase(Locale.ROOT)
            hasIsoMarker || path.endsWith(".iso")
        } catch (e: Exception) {
            // Fall back to plain text matching when the URL cannot be parsed.
            val lower = url.lowercase(Locale.ROOT)
            // Here both tests run on the whole string, so the marker may sit anywhere and ".iso"
            // must end the full URL.
            lower.contains("selrenix_iso=1") || lower.endsWith(".iso")
        }
    }

    internal fun isNativeMpvIsoVirtualUrl(url: String): Boolean {
        return url.lowercase(Locale.ROOT).contains("/native_mpv_iso/")
    }

    /**
     * Matches by class-name substring anywhere in the cause chain, so the exception types need not
     * be referenced directly. The top-level message is checked last, for errors that carry the
     * name only in text.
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
     * Does nothing when no player exists.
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
     * Same rules as int_, widened to Long.
     */
    private fun long_(map: Map<*, *>, key: String, fallback: Long): Long {
        return (map[key] as? Number)?.toLong() ?: fallback
    }
}
