package com.example.selrenix.exoplayer

import android.util.Log
import android.view.Surface
import android.view.SurfaceView
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import danmaku.NativeDanmakuController
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

@OptIn(UnstableApi::class)
class ExoPlayerManager {

    companion object {
        private const val TAG = "ExoPlayerManager"
    }

    private var player: ExoPlayer? = null
    private val nativeDanmakuController = NativeDanmakuController()
    private var nativeDanmakuConfig: Map<*, *>? = null
    data class SubtitleStyleState(
        val fontSize: Float = 1.0f,
        val fontWeight: Int = 5,
        val strokeWidth: Float = 2f,
        val paddingH: Int = 0,
        val paddingB: Int = 0,
        val bgOpacity: Float = 0f
    )
    private var subtitleStyleState: SubtitleStyleState? = null
    private var pendingPlayerView: PlayerView? = null
    private var analysisSurfaceView: SurfaceView? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var danmakuModeEnabled = false

    private var nativeDanmakuView: NativeDanmakuHost? = null
    private var nativeDanmakuBatchInProgress = false
    private var surfaceReady = false

    fun setAnalysisSurfaceView(surfaceView: SurfaceView?) {
        analysisSurfaceView = surfaceView
        // Without an analysis surface, occlusion is stopped; with one, it restarts only if it is
        // enabled.
        if (surfaceView == null) {
            stopPersonOcclusion(true)
            return
        }
        if (personOcclusionEnabled) {
            startPersonOcclusionIfNeeded()
        }
    }

    fun setAudioTrack(index: Int) {
        val list = getAudioTracks()
        if (index < 0 || index >= list.size) return
        val track = list[index]
        // A track without an isSupported entry counts as supported.
        val isSupported = (track["isSupported"] as? Boolean) ?: true
        val mimeType = track["mimeType"] as? String
        val codec = track["codec"] as? String
        if (!isSupported || shouldBlockAudioTrackForCurrentSource(mimeType, codec)) {
            Log.w(TAG, "忽略不支持的音轨切换: index=$index, track=$track")
            return
        }
        val groupIndex = track["groupIndex"] as? Int ?: return
        val trackIndex = track["trackIndex"] as? Int ?: return
        val p = player ?: return
        val groups = p.currentTracks.groups
        // groupIndex points into the player's current groups; if the tracks have changed since the
        // list was built, the switch is dropped.
        val group = groups.getOrNull(groupIndex) ?: return
        if (trackSelector != null) {
            // Re-enables audio in case it was disabled, and replaces any earlier audio override.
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

    fun setNativeDanmakuConfig(config: Map<*, *>) {
        nativeDanmakuConfig = config
        applyNativeDanmakuConfig()
    }

    internal fun setNativeDanmakuView(view: NativeDanmakuHost) {
        nativeDanmakuView = view

        // The view is wired first so the player and config below attach to this view.
        nativeDanmakuController.setDanmakuView(view.danmakuView)

        nativeDanmakuController.setPlayer(player)

        applyNativeDanmakuConfig()

        // Items are not rebuilt while a batch is in progress.
        if (!nativeDanmakuBatchInProgress) {
            rebuildNativeDanmakuItems()
        }
    }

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

    fun setSubtitleStyle(
        fontSize: Float,
        fontWeight: Int,
        strokeWidth: Float,
        paddingH: Int,
        paddingB: Int,
        bgOpacity: Float
    ) {
        // Stored even when no view is registered; it is applied to a view only if one is
        // registered now.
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

    fun setSubtitleTrack(index: Int) {
        // Index 0 means subtitles off: it disables the text track type instead of looking up a
        // list entry.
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
        // A negative groupIndex has no selectable track group.
        if (groupIndex < 0) return
        val p = player ?: return
        val groups = p.currentTracks.groups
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

    fun setVideoFitMode(index: Int) {
        // Out-of-range modes are clamped, e.g. 9 becomes 7 and -1 becomes 0.
        videoFitModeIndex = index.coerceIn(0, 7)
        pendingPlayerView?.let { applyVideoFitMode(it) }
    }

    fun setVideoTrack(index: Int) {
        val list = getVideoTracks()
        if (index < 0 || index >= list.size) return
        val track = list[index]
        val groupIndex = track["groupIndex"] as? Int ?: return
        val trackIndex = track["trackIndex"] as? Int ?: return
        val p = player ?: return
        val groups = p.currentTracks.groups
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

    fun setVolume(volume: Float) {
        // Clamped to the player's 0..1 range, e.g. 1.5 becomes 1.
        player?.volume = volume.coerceIn(0f, 1f)
    }

    fun stop() {
        // Detaches and hides the view before the player is stopped; the player itself is kept, and
        // only its surface and media items are cleared.
        pendingPlayerView?.player = null

        pendingPlayerView?.visibility = android.view.View.INVISIBLE
        player?.clearVideoSurface()
        player?.stop()
        player?.clearMediaItems()
        Log.d(TAG, "播放器已停止")
    }

    fun unregisterPlayerView(playerView: PlayerView) {
        // Only the currently registered view resets surfaceReady; any other view is just detached.
        if (pendingPlayerView == playerView) {
            pendingPlayerView = null
            surfaceReady = false
        }
        playerView.player = null
    }

    class HeaderInterceptor : Interceptor {
        /**
         * Written from the caller's thread and read on OkHttp's network threads, hence volatile.
         */
        @Volatile
        private var currentHeaders: Map<String, String>? = null
        @Volatile
        var lastResponseContentType: String? = null
            private set

        fun setHeaders(headers: Map<String, String>) {
            if (headers.isNotEmpty()) {
                val modifiedHeaders = headers.toMutableMap()
                // OkHttp only decompresses gzip itself when it adds Accept-Encoding; forcing
                // identity asks for an uncompressed body, so the playlist text read below is plain
                // UTF-8.
                modifiedHeaders["Accept-Encoding"] = "identity"
                // Drops a lowercase duplicate so only the forced identity value is sent.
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

        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            // Reads the volatile field once so the whole loop uses one consistent map even if
            // setHeaders or clear runs meanwhile.
            val headers = currentHeaders
            if (headers != null && headers.isNotEmpty()) {
                val builder = originalRequest.newBuilder()
                for ((key, value) in headers) {
                    // Accept-Encoding always overrides the request's value; every other global
                    // header only fills in when the request lacks it, so per-request headers win.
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
            // Even with no global headers, every request still asks for an uncompressed body.
            val newRequest = originalRequest.newBuilder().header("Accept-Encoding", "identity").build()
            val response = chain.proceed(newRequest)
            trackResponseContentType(originalRequest, response)
            logM3u8Content(originalRequest.url.toString(), response)
            return response
        }

        private fun trackResponseContentType(request: Request, response: Response) {
            val encodedPath = request.url.encodedPath
            // Key and media segment responses are skipped so lastResponseContentType keeps the
            // playlist or manifest type instead of being overwritten per segment.
            if (encodedPath.contains("/key") || encodedPath.endsWith(".ts") || encodedPath.endsWith(".m4s")) {
                return
            }
            response.header("Content-Type")?.let { contentType ->
                lastResponseContentType = contentType.lowercase()
            }
        }

        private fun logM3u8Content(url: String, response: Response): Response {

            // Only responses that look like HLS playlists, by URL or by an mpegurl or m3u8
            // Content-Type, are read; everything else passes through untouched.
            if (!url.contains(".m3u8") && !url.contains("m3u8") && !(response.header("Content-Type")
                    ?.contains("mpegurl", ignoreCase = true) == true) && !(response.header("Content-Type")
                    ?.contains("m3u8", ignoreCase = true) == true)
            ) {
                return response
            }
            try {
                val body = response.body
                val source = body?.source()
                // Buffers the entire body in memory, so the clone below holds the whole playlist.
                source?.request(Long.MAX_VALUE)
                // Read from a copy so the body stays intact for the player
                val buffer = source?.buffer?.clone()
                if (buffer != null) {
                    val content = buffer.readUtf8()
                    if (content != null) {
                        Log.d(TAG, "=== M3U8 内容开始 ($url) ===")
                        Log.d(TAG, "Content-Type: ${response.header("Content-Type")}")
                        Log.d(TAG, "Content-Length: ${response.header("Content-Length")}")
                        // Logs at most 50 lines; a 120-line playlist logs 50 and then notes 70
                        // omitted.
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
                // A failure while logging is swallowed, and the response is still returned
                // unchanged.
                Log.e(TAG, "读取 m3u8 内容失败: ${e.message}")
            }
            return response
        }
    }

    private var personOcclusionEnabled = false
    private var videoFitModeIndex = 0
    data class PersonOcclusionSpan(val startX: Int, val endX: Int)
}
