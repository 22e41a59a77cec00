/*
 * Turns ExoPlayer callbacks into map events sent through the manager, and runs the manager's
 * automatic recovery on errors and stream end. The manager holds all shared state: the retry
 * count, the live-end recovery count, the ISO audio recovery flags, the forced MIME type and the
 * current URL. Retries go through the manager's handler as delayed runnables that carry the
 * current URL, so the player is rebuilt after the current callback returns. The companion method
 * rebuilds the player with every option saved from the last initialize call, so only the URL
 * changes on a retry.
 */
package com.example.selrenix.exoplayer

import android.util.Log

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import com.example.selrenix.exoplayer.ExoPlayerManager.Companion.TAG

/**
 * Listener wrapper that delegates player events to ExoPlayerManager
 */
class PlayerListener(private val manager: ExoPlayerManager) : Player.Listener {
    companion object {
        // 自动重试：ISO 退回系统音频、ISO 切换 FFmpeg 音频、直播重连、解析错误换格式，都以上次的参数重新初始化
        @JvmStatic
        fun retryInitialize(manager: ExoPlayerManager, url: String) {
            // Passes every saved parameter back unchanged; state that changes before a retry, such
            // as forcedMimeType or the ISO audio flags, must be set on the manager before this
            // call.
            manager.initialize(url, manager.lastHeaders, manager.lastAutoPlay, manager.lastAllowInsecureSSL,
                manager.lastExpandBuffer, manager.lastIsLive, manager.lastDrmConfig)
        }
    }

    override fun onCues(cueGroup: CueGroup) {
        // Cues with no text yield null and are dropped, and when no text is left no event is sent,
        // so an empty cue group sends nothing.
        val texts = cueGroup.cues.mapNotNull { it.text?.toString() }
        if (texts.isNotEmpty()) {
            manager.sendEvent(mapOf(
                "event" to "subtitle",
                "texts" to texts
            ))
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        manager.sendEvent(mapOf("event" to "isPlaying", "value" to isPlaying))
        if (isPlaying) manager.startPersonOcclusionIfNeeded()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Reaching READY or BUFFERING resets the live-end recovery count, so only ENDED states
        // that come back to back with no playback between them add up toward it.
        if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) {
            manager.liveEndRecoveryCount = 0
        }
        val stateName = when (playbackState) {
            Player.STATE_IDLE -> "idle"
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            Player.STATE_ENDED -> "ended"
            else -> "unknown"
        }
        val duration = manager.player?.duration
        val position = manager.player?.currentPosition
        Log.d(TAG, "播放状态变化: $stateName, duration=$duration, position=$position")
        manager.sendEvent(mapOf("event" to "playbackState", "state" to stateName))
        if (playbackState == Player.STATE_ENDED) {
            // For a live stream ENDED starts recovery and no completed event is sent; only
            // on-demand sources report completion.
            if (manager.currentIsLiveStream) {
                manager.scheduleLiveRecoveryAfterEnded()
            } else {
                manager.sendEvent(mapOf("event" to "completed"))
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val errorMessage = error.message ?: "未知错误"
        Log.e(TAG, "播放错误: $errorMessage (errorCode=${error.errorCode}, retryCount=${manager.retryCount})", error)

        // The ISO audio checks come before every other error path and return early, so they never
        // touch retryCount: 2 is posted when the FFmpeg audio path fails and 4 when the system
        // audio path fails, each after 300 ms.
        if (manager.shouldRetryIsoAudioWithoutFfmpeg(error)) {
            manager.ffmpegAudioRecoveryUsedForCurrentSource = true
            manager.preferFfmpegAudioForCurrentSource = false
            manager.preserveIsoAudioRecoveryOnNextInitialize = true
            Log.w(TAG, "ISO FFmpeg 音频扩展崩溃，自动退回系统音频 renderer 继续播放")
            val url = manager.currentUrl ?: return
            manager.handler.postDelayed(ExoPlayerRunnable(manager, url, 2), 300L)
            return
        }

        if (manager.shouldRetryIsoAudioWithFfmpeg(errorMessage)) {
            manager.ffmpegAudioRecoveryUsedForCurrentSource = true
            manager.preferFfmpegAudioForCurrentSource = true
            manager.preserveIsoAudioRecoveryOnNextInitialize = true
            Log.w(TAG, "检测到 ISO 系统音频解码失败，自动切换 FFmpeg 音频扩展重试")
            val url = manager.currentUrl ?: return
            manager.handler.postDelayed(ExoPlayerRunnable(manager, url, 4), 300L)
            return
        }

        // The Content-Type comes from the last response the header interceptor saw; when it is
        // missing it becomes an empty string, which matches neither the HTML nor the ISO check.
        val contentType = manager.headerInterceptor.lastResponseContentType ?: ""
        val isHtmlContent = contentType.contains("text/html")
        val isIsoContent = manager.isIsoImageContentType(contentType)

        // Live playlist reconnects use the same retryCount and the same MAX_RETRY_COUNT limit as
        // the parsing retries below, so live reconnects and format retries draw on one shared
        // budget.
        if (manager.currentIsLiveStream && manager.isRecoverableLivePlaylistError(error) && manager.retryCount < ExoPlayerManager.MAX_RETRY_COUNT) {
            manager.retryCount++
            Log.w(TAG, "检测到直播 HLS 播放列表卡死/掉出直播窗口，第 ${manager.retryCount} 次自动重连")
            val url = manager.currentUrl ?: return
            manager.handler.postDelayed(ExoPlayerRunnable(manager, url, 3), 800L)
            return
        }

        // 如果服务器返回了 text/html 而非视频，说明链接已失效或被拦截，重试无意义
        if (isHtmlContent) {
            Log.w(TAG, "服务器返回 text/html 而非视频内容 (Content-Type: $contentType)，跳过重试")
        } else if (isIsoContent) {
            Log.w(TAG, "服务器返回 ISO 镜像 (Content-Type: $contentType)，跳过 DASH/HLS 重试")
        } else if (manager.retryCount < ExoPlayerManager.MAX_RETRY_COUNT && (error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED ||
                error.errorCode in PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED..PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED)) {
            manager.retryCount++
            when (manager.retryCount) {
                1 -> {
                    manager.forcedMimeType = manager.resolveRetryMimeType(manager.currentUrl)
                    Log.i(TAG, "检测到解析错误，第1次重试: ${manager.describeRetryStrategy(manager.currentUrl, manager.forcedMimeType)}")
                }
                2 -> {
                    manager.forcedMimeType = manager.resolveRetryMimeType(manager.currentUrl)
                    Log.i(TAG, "检测到解析错误，第2次重试: ${manager.describeRetryStrategy(manager.currentUrl, manager.forcedMimeType)}")
                }
                else -> {
                    manager.forcedMimeType = manager.resolveRetryMimeType(manager.currentUrl)
                    Log.i(TAG, "检测到解析错误，第3次重试: ${manager.describeRetryStrategy(manager.currentUrl, manager.forcedMimeType)}")
                }
            }
            // With no current URL the count is still raised and the method returns without posting
            // a retry or sending an error event.
            val url = manager.currentUrl
            if (url != null) {
                manager.handler.postDelayed(ExoPlayerRunnable(manager, url, 1), 500L)
            }
            return
        }

        // These are matched as text in the error message, so the flag depends on the exception
        // text keeping these phrases.
        val isUnrecognizedFormat = errorMessage.contains("UnrecognizedInputFormatException") ||
                                 errorMessage.contains("None of the available extractors")

        // 根据错误类型生成更易理解的错误消息
        val enhancedMessage = when {
            isHtmlContent -> "视频源返回了网页内容（text/html）而非视频流，可能链接已失效、被防盗链拦截或需要登录。建议更换线路或切换播放器。"
            isIsoContent -> {
                val currentUrl = manager.currentUrl
                if (currentUrl != null && manager.isNativeExoIsoImageUrl(currentUrl)) {
                    "当前 ISO 镜像解析失败，请检查该源是否支持 Range，或切换 MPV 播放器。"
                } else {
                    "当前地址是整盘 ISO 镜像，Exo 需要使用 ISO 专用解析路径播放。"
                }
            }
            isUnrecognizedFormat -> "无法识别的视频格式，已尝试 ${manager.retryCount} 次重试但仍失败。建议切换到 MPV 或 MDK 播放器。"
            else -> errorMessage
        }

        // retryCount is included so the receiver can tell how many automatic attempts ran before
        // this error was reported.
        manager.sendEvent(mapOf(
            "event" to "error",
            "code" to error.errorCode,
            "message" to enhancedMessage,
            "isUnrecognizedFormat" to isUnrecognizedFormat,
            "retryCount" to manager.retryCount
        ))
    }

    override fun onRenderedFirstFrame() {
        Log.d(TAG, "首帧已渲染")
        manager.sendEvent(mapOf("event" to "firstFrameRendered"))
        // A ready state is sent again on the first frame, so the receiver may get ready twice:
        // once from the state change and once here.
        manager.sendEvent(mapOf("event" to "playbackState", "state" to "ready"))
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Track lists come from the manager's own getters, not from the tracks argument passed to
        // this callback.
        val audioTracks = manager.getAudioTracks()
        val videoTracks = manager.getVideoTracks()
        val subtitleTracks = manager.getSubtitleTracks()
        Log.d(TAG, "轨道变化: video=${videoTracks.size}, audio=${audioTracks.size}, subtitle=${subtitleTracks.size}")

        val currentUrl = manager.currentUrl
        if (currentUrl != null && manager.isNativeMpvIsoVirtualUrl(currentUrl) && audioTracks.isEmpty()) {
            manager.logTrackGroupsSnapshot("ISO 音轨缺失")
        }
        // For ISO virtual URLs, one or fewer subtitle entries counts as missing subtitles and
        // triggers a snapshot log.
        if (currentUrl != null && manager.isNativeMpvIsoVirtualUrl(currentUrl) && subtitleTracks.size <= 1) {
            manager.logTrackGroupsSnapshot("ISO 字幕轨缺失")
        }
        // The flag limits the first-snapshot log to one per source; later track changes skip it
        // until something on the manager clears the flag.
        if (currentUrl != null && manager.isNativeMpvIsoVirtualUrl(currentUrl) && !manager.isoTrackSnapshotLoggedForCurrentSource) {
            manager.isoTrackSnapshotLoggedForCurrentSource = true
            manager.logTrackGroupsSnapshot("ISO 首次轨道快照")
        }

        manager.sendEvent(mapOf(
            "event" to "tracksChanged",
            "audioTracks" to audioTracks,
            "videoTracks" to videoTracks,
            "subtitleTracks" to subtitleTracks
        ))
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        Log.d(TAG, "视频尺寸变化: ${videoSize.width}x${videoSize.height}")
        manager.sendEvent(mapOf(
            "event" to "videoSize",
            "width" to videoSize.width,
            "height" to videoSize.height
        ))
    }
}
