/*
 * onCreate creates the channel, activates the session with a callback that forwards transport
 * controls to the callback fields, and requests audio focus. updatePlaybackState records
 * isPlaying, publishes the state and rebuilds the notification. updateNotification calls
 * startForeground each time, so the service becomes foreground at its first call. The notification
 * buttons are PendingIntents back to this service, and onStartCommand maps their actions to the
 * same callbacks. Title, artist, favourite and lyrics flags are set from outside and take effect
 * at the next updateNotification.
 */
package com.example.peekpro.music

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import app.bridge.AudioFocusListener
import app.bridge.MusicNotificationBinder
import com.example.peekpro.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import java.util.concurrent.Executor

/**
 * The music notification: a media session that Dart feeds with metadata and playback state (through
 * MusicNotificationPlugin), and a media-style notification with previous, play/pause, next, favourite and lyrics
 * actions. The session's transport controls (media buttons) and the notification's actions go back to Dart through
 * the callbacks the plugin sets.
 */
class MusicNotificationService : Service() {
    companion object {
        const val STATE_NONE = PlaybackStateCompat.STATE_NONE
        const val CHANNEL_ID = "music_notification"
        const val NOTIFICATION_ID = 1001
        const val ACTION_PREVIOUS = "com.example.peekpro.music.PREVIOUS"
        const val ACTION_PLAY_PAUSE = "com.example.peekpro.music.PLAY_PAUSE"
        const val ACTION_NEXT = "com.example.peekpro.music.NEXT"
        const val ACTION_FAVORITE = "com.example.peekpro.music.FAVORITE"
        const val ACTION_LYRICS = "com.example.peekpro.music.LYRICS"
        const val ACTION_STOP = "com.example.peekpro.music.STOP"
        /**
         * The advertised actions include SEEK_TO, which lets controllers send seek requests; they
         * arrive at onSeekTo.
         */
        private const val ACTIONS = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_STOP or
            PlaybackStateCompat.ACTION_SEEK_TO
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The dispatcher runs coroutines on the main looper through mainHandler. With SupervisorJob, a
     * failing child does not cancel the others; the scope is cancelled in onDestroy.
     */
    @JvmField val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Executor { mainHandler.post(it) }.asCoroutineDispatcher())
    /**
     * The session is assigned in onCreate. Calling updatePlaybackState or updateNotification
     * before that throws.
     */
    lateinit var mediaSession: MediaSessionCompat
    @JvmField var title = ""
    @JvmField var artist = ""
    @JvmField var duration = 0L
    @JvmField var isFavorite = false
    @JvmField var isLyricsShowing = false
    @JvmField var isPlaying = false
    /**
     * A callback left null makes its event a no-op.
     */
    var onPlayCallback: Function0<*>? = null
    var onPauseCallback: Function0<*>? = null
    var onNextCallback: Function0<*>? = null
    var onPreviousCallback: Function0<*>? = null
    var onStopCallback: Function0<*>? = null
    var onFavoriteCallback: Function0<*>? = null
    var onLyricsCallback: Function0<*>? = null
    var onSeekCallback: Function1<Long, Unit>? = null
    private val focusListener = AudioFocusListener(this, 0)

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Music", NotificationManager.IMPORTANCE_LOW))
        }
        mediaSession = MediaSessionCompat(this, "MusicNotificationService")
        // The callback fields are read when an event arrives, so callbacks set after onCreate
        // still take effect.
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() { onPlayCallback?.invoke() }
            override fun onPause() { onPauseCallback?.invoke() }
            override fun onSkipToNext() { onNextCallback?.invoke() }
            override fun onSkipToPrevious() { onPreviousCallback?.invoke() }
            override fun onStop() { onStopCallback?.invoke() }
            override fun onSeekTo(pos: Long) { onSeekCallback?.invoke(pos) }
        })
        // The session must be active to receive media buttons.
        mediaSession.isActive = true
        // Focus is requested for the music stream with focusListener, and onDestroy abandons it
        // with the same listener.
        @Suppress("DEPRECATION")
        (getSystemService(AUDIO_SERVICE) as AudioManager).requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    override fun onBind(intent: Intent?): IBinder = MusicNotificationBinder(this)

    /** The notification's actions come back here as intents to this service. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing.
        when (intent?.action) {
            ACTION_PREVIOUS -> onPreviousCallback?.invoke()
            // One button serves both play and pause: the current isPlaying picks the callback.
            ACTION_PLAY_PAUSE -> (if (isPlaying) onPauseCallback else onPlayCallback)?.invoke()
            ACTION_NEXT -> onNextCallback?.invoke()
            ACTION_FAVORITE -> onFavoriteCallback?.invoke()
            ACTION_LYRICS -> onLyricsCallback?.invoke()
            ACTION_STOP -> onStopCallback?.invoke()
        }
        // The service is not restarted with a null intent after its process is killed.
        return START_NOT_STICKY
    }

    /** Focus lost to another player: Dart is asked to pause. */
    fun handlePause() {
        Log.d("MusicNotificationService", "Audio focus lost, pausing")
        onPauseCallback?.invoke()
    }

    fun updatePlaybackState(state: Int, position: Long) {
        // Buffering counts as playing, so the button shows Pause. The speed is 1 only for
        // STATE_PLAYING, so controllers hold the position still while buffering.
        isPlaying = state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING
        mediaSession.setPlaybackState(PlaybackStateCompat.Builder()
            .setActions(ACTIONS)
            .setState(state, position, if (state == PlaybackStateCompat.STATE_PLAYING) 1f else 0f)
            .build())
        updateNotification()
    }

    /**
     * The request code comes from the action's hash, giving each action its own PendingIntent.
     * FLAG_IMMUTABLE is required on API 31 and later.
     */
    private fun actionIntent(action: String): PendingIntent =
        PendingIntent.getService(this, action.hashCode(), Intent(this, MusicNotificationService::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun updateNotification() {
        // The artwork comes from the session's metadata. It is null when none is set, and then the
        // notification has no large icon.
        val artwork: Bitmap? = mediaSession.controller.metadata?.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)
        // Dismissing the notification sends ACTION_STOP. The compact view shows actions 0 to 2:
        // previous, play/pause and next.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_music_note)
            .setContentTitle(title)
            .setContentText(artist)
            .setLargeIcon(artwork)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setDeleteIntent(actionIntent(ACTION_STOP))
            .addAction(R.drawable.ic_desktop_prev, "Previous", actionIntent(ACTION_PREVIOUS))
            .addAction(if (isPlaying) R.drawable.ic_desktop_pause else R.drawable.ic_desktop_play,
                if (isPlaying) "Pause" else "Play", actionIntent(ACTION_PLAY_PAUSE))
            .addAction(R.drawable.ic_desktop_next, "Next", actionIntent(ACTION_NEXT))
            .addAction(if (isFavorite) R.drawable.ic_favorite_on else R.drawable.ic_favorite_off, "Favorite",
                actionIntent(ACTION_FAVORITE))
            .addAction(if (isLyricsShowing) R.drawable.ic_lyrics_on else R.drawable.ic_lyrics_off, "Lyrics",
                actionIntent(ACTION_LYRICS))
            .setStyle(MediaStyle().setMediaSession(mediaSession.sessionToken).setShowActionsInCompactView(0, 1, 2))
            .build()
        // Calling startForeground again with the same id replaces the shown notification.
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onDestroy() {
        // Focus is released first, then the scope is cancelled, and the session is deactivated
        // before it is released; it cannot be used after release.
        @Suppress("DEPRECATION")
        (getSystemService(AUDIO_SERVICE) as AudioManager).abandonAudioFocus(focusListener)
        scope.cancel()
        mediaSession.isActive = false
        mediaSession.release()
        @Suppress("DEPRECATION")
        stopForeground(true)
        super.onDestroy()
    }
}
