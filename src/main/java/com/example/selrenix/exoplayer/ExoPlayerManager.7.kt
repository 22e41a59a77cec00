package com.example.selrenix.exoplayer

import J3.i_2
import android.net.Uri
import android.util.Log
import android.view.SurfaceView
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import danmaku.NativeDanmakuController

@OptIn(UnstableApi::class)
class ExoPlayerManager {
    var player: ExoPlayer? = null
        private set
    private var currentUrl: String? = null
    private var pendingPlayerView: PlayerView? = null
    private var analysisSurfaceView: SurfaceView? = null
    private val externalSubtitles = mutableListOf<MediaItem.SubtitleConfiguration>()
    val eventStreamHandler: i_2

    private val nativeDanmakuController = NativeDanmakuController()
    private val nativeDanmakuBuckets = mutableListOf<Any>()
    private var nativeDanmakuBatchInProgress = false
    private var nativeDanmakuView: NativeDanmakuHost? = null
    private var nativeDanmakuNormalSinceEffect = 0
    /**
     * Long.MIN_VALUE means no effect second is recorded; clearNativeDanmakuData restores it.
     */
    private var nativeWsEffectSecond = Long.MIN_VALUE
    fun getCurrentState(): Map<String, Any?> {
        // Without a player, a reduced map is returned that has no volume or video size keys.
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


    fun getAudioTracks(): List<Map<String, Any?>> {
        val currentPlayer = player ?: return emptyList()
        val audioTracks = mutableListOf<Map<String, Any?>>()

        for ((groupIndex, group) in currentPlayer.currentTracks.groups.withIndex()) {
            // A group qualifies if its type is audio or any of its tracks looks like audio.
            val groupHasAudioLikeTrack = group.type == C.TRACK_TYPE_AUDIO ||
                (0 until group.length).any { trackIndex ->
                    isAudioLikeFormat(group.getTrackFormat(trackIndex))
                }
            if (!groupHasAudioLikeTrack) {
                continue
            }

            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                // Tracks in audio-typed groups are always listed; in other groups only audio-like
                // tracks are.
                if (!isAudioLikeFormat(format) && group.type != C.TRACK_TYPE_AUDIO) {
                    continue
                }

                // 获取音频编码名称
                val codecName = getCodecDisplayName(format.codecs)
                val channelName = getChannelDisplayName(format.channelCount)

                // A track is reported as supported only if the player supports it and the current
                // source does not block it.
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

            // The item is rebuilt with the whole externalSubtitles list, so subtitles added
            // earlier stay attached. Without a currentUrl the subtitle is only stored for later.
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

        Log.d("ExoPlayerManager", "添加外挂字幕: $label")
    }

    fun beginNativeDanmakuBatch() {
        nativeDanmakuBatchInProgress = true
    }

    /**
     * Null entries are dropped. Outside a batch every append rebuilds the items; inside one, the
     * rebuild waits for endNativeDanmakuBatch.
     */
    fun appendNativeDanmakuBuckets(buckets: List<*>) {
        nativeDanmakuBuckets.addAll(buckets.filterNotNull())
        if (!nativeDanmakuBatchInProgress) {
            rebuildNativeDanmakuItems()
        }
    }

    fun endNativeDanmakuBatch() {
        // Ending a batch that was never begun does nothing, and in particular does not rebuild.
        if (!nativeDanmakuBatchInProgress) {
            return
        }

        nativeDanmakuBatchInProgress = false
        rebuildNativeDanmakuItems()
    }

    fun clearNativeDanmakuData() {
        // Clearing also ends any open batch, so later appends rebuild right away.
        nativeDanmakuBatchInProgress = false
        nativeDanmakuBuckets.clear()
        nativeDanmakuNormalSinceEffect = 0
        nativeWsEffectSecond = Long.MIN_VALUE
        nativeDanmakuController.onMediaItemChanged()
    }

    /**
     * Rebuilds from the stored buckets; the bucket list itself is kept.
     */
    fun clearNativeDanmakuScreen() {
        rebuildNativeDanmakuItems()
    }

    /**
     * Identity check: a view that was already replaced by a newer one cannot unbind the controller
     * from its successor.
     */
    internal fun clearNativeDanmakuView(view: NativeDanmakuHost) {
        if (nativeDanmakuView === view) {
            nativeDanmakuView = null
            nativeDanmakuController.bindView(null)
        }
    }

    fun dispose() {
        Log.d("ExoPlayerManager", "释放播放器资源")
        // The player is detached from the view before it is disposed.
        pendingPlayerView?.player = null
        pendingPlayerView = null
        analysisSurfaceView = null
        resetSelfieSegmenter()

        disposePlayer()

        // Tear down the native danmaku controller and its worker thread
        nativeDanmakuController.generation.incrementAndGet()
        nativeDanmakuController.stopRendering()
        nativeDanmakuController.mainHandler.removeCallbacks(nativeDanmakuController.frameRunnable)
        nativeDanmakuController.player?.removeListener(nativeDanmakuController.playerListener)
        nativeDanmakuController.renderer?.release()
        nativeDanmakuController.player = null
        nativeDanmakuController.renderer = null
        nativeDanmakuController.items = emptyArray()
        nativeDanmakuController.clearScreen()
        // With no worker thread, the method returns here and the worker handler field is left
        // untouched; quit is only reached when a thread exists.
        val workerThread = nativeDanmakuController.workerThread ?: return
        workerThread.quit()
        nativeDanmakuController.workerThread = null
        nativeDanmakuController.workerHandler = null
    }
}
