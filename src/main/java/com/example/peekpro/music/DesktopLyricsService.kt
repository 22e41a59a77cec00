/*
 * onCreate posts the foreground notification, reads the saved size and colour, and builds the
 * overlay. The line fields are public so the feeding code can write them; updateLyrics then posts
 * a KaraokeTextUpdateTask on the main handler. While the clock runs and karaoke is active,
 * progressRunnable ticks every 50ms: it computes the sung share from the clock and the word
 * segments, and pushes it into whichever view holds the current line. Size and colour changes are
 * saved to the same preferences file onCreate reads.
 */
package com.example.peekpro.music

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.app.NotificationCompat
import app.bridge.ChannelActionInvoker
import app.bridge.ControlClickListener
import app.bridge.DragTouchListener
import app.bridge.FontSizeClickListener
import app.bridge.KaraokeTextUpdateTask
import app.bridge.DesktopLyricsBinder
import app.bridge.SettingClickListener
import app.bridge.WordSegment
import com.example.peekpro.R
import kotlin.jvm.internal.Ref

/**
 * The desktop lyrics: a foreground service holding an overlay window with two lyric lines (the current one with
 * karaoke progress by word), a control bar (lock, previous, play/pause, next, favourite, settings, close) and a
 * settings panel (font size, lyric colour). DesktopLyricsPlugin feeds it; the buttons call back through the
 * ChannelActionInvokers the plugin's connection sets.
 */
class DesktopLyricsService : Service() {
    companion object {
        const val CHANNEL_ID = "desktop_lyrics"
        const val NOTIFICATION_ID = 1002
        /**
         * highlightControl marks a swatch by its index in this array. A saved colour that is not
         * in the array gives index -1, and then no swatch is marked.
         */
        @JvmField val LYRIC_COLORS = intArrayOf(0xFF4FC3F7.toInt(), 0xFFFFD54F.toInt(), 0xFFFF8A80.toInt(), 0xFFA5D6A7.toInt())

        @JvmStatic
        fun animatePress(view: ImageView) {
            // The view shrinks to 80% over 80ms and then grows back over another 80ms.
            view.animate().scaleX(0.8f).scaleY(0.8f).setDuration(80)
                .withEndAction { view.animate().scaleX(1f).scaleY(1f).setDuration(80).start() }.start()
        }
    }

    // the lines: current, next, the current line's word-by-word form (<startMs,durationMs,0>word...) and its start
    @JvmField var primaryText = ""
    @JvmField var secondaryText = ""
    /**
     * Its parity decides which of the two views shows the current line.
     */
    @JvmField var lineIndex = 0
    @JvmField var translationText = ""
    /**
     * This value is subtracted from the clock position before it is compared with the word start
     * times.
     */
    @JvmField var lyricOffset = 0
    // word-by-word enabled (the plugin's wordByWordEnabled)
    @JvmField var isPlaying = false
    // the playback clock: position basePosition at elapsedRealtime startTimeMs, running while playing
    @JvmField var basePosition = 0
    @JvmField var startTimeMs = 0L
    @JvmField var isTimerRunning = false
    /**
     * The pattern captures a start, a duration and the text up to the next '<'; an optional signed
     * third number is matched but not captured. For example, "<1000,500,0>Hel" gives 1000, 500 and
     * "Hel".
     */
    @JvmField val lyricPattern = Regex("<(\\d+),(\\d+)(?:,-?\\d+)?>([^<]*)")
    /**
     * An empty list turns karaoke off, as isKaraokeActive shows.
     */
    @JvmField var lyricLines: List<WordSegment> = emptyList()
    @JvmField var currentLyric = ""
    /**
     * The last computed share, handed to KaraokeTextUpdateTask so that redrawing a line keeps its
     * highlight.
     */
    @JvmField var lastProgress = 0f
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val progressRunnable: Runnable = object : Runnable {
        override fun run() {
            refreshProgress()
            // The runnable reposts itself only while both conditions hold. Once it stops, it must
            // be posted again to resume.
            if (isTimerRunning && isKaraokeActive()) {
                mainHandler.postDelayed(this, 50)
            }
        }
    }

    @JvmField var windowManager: WindowManager? = null
    @JvmField var overlayView: View? = null
    @JvmField var controlPanel: View? = null
    @JvmField var panelView: View? = null
    @JvmField var panelVisible = false
    @JvmField var playButton: ImageView? = null
    @JvmField var favoriteButton: ImageView? = null
    @JvmField var isLocked = false
    // a locked window stays where it is
    val isPaused: Boolean get() = isLocked
    @JvmField var textSize = 18f
    @JvmField var lyricColor = LYRIC_COLORS[0]
    @JvmField var onPlayPauseAction: ChannelActionInvoker? = null
    @JvmField var onNextAction: ChannelActionInvoker? = null
    @JvmField var onPreviousAction: ChannelActionInvoker? = null
    @JvmField var onFavoriteAction: ChannelActionInvoker? = null
    @JvmField var onCloseAction: ChannelActionInvoker? = null
    private var primaryView: DesktopKaraokeTextView? = null
    private var secondaryView: DesktopKaraokeTextView? = null
    private val swatches = ArrayList<View>()

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26 and later the channel must exist before startForeground uses its id.
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Desktop lyrics", NotificationManager.IMPORTANCE_LOW))
        }
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_music_note).setContentTitle("Desktop lyrics").setOngoing(true).build())
        val prefs = getSharedPreferences("desktop_lyrics", MODE_PRIVATE)
        // The defaults are the current field values, so the first launch keeps 18sp and the first
        // colour.
        textSize = prefs.getFloat("textSize", textSize)
        lyricColor = prefs.getInt("lyricColor", lyricColor)
        showOverlay()
    }

    /**
     * The binder carries this instance, so only a client in the same process can use it.
     */
    override fun onBind(intent: Intent?): IBinder = DesktopLyricsBinder(this)

    private fun showOverlay() {
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        val root = LayoutInflater.from(this).inflate(R.layout.desktop_lyrics_overlay, null)
        // The window is full width with its height taken from the content. It is not focusable, so
        // keys and input focus stay with the app below; TYPE_PHONE is used before API 26.
        @Suppress("DEPRECATION")
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        // y counts up from the bottom edge
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        // The window sits 200px above the bottom edge, because of the bottom gravity.
        params.y = 200
        primaryView = root.findViewById(R.id.tv_lyric_primary)
        secondaryView = root.findViewById(R.id.tv_lyric_secondary)
        controlPanel = root.findViewById(R.id.ll_controls)
        panelView = root.findViewById(R.id.ll_settings)
        playButton = root.findViewById(R.id.iv_play)
        favoriteButton = root.findViewById(R.id.iv_favorite)
        // The order of these ids is the index ControlClickListener receives: 0 for settings
        // through 6 for close.
        val buttons = intArrayOf(R.id.iv_settings, R.id.iv_prev, R.id.iv_play, R.id.iv_next, R.id.iv_favorite, R.id.iv_lock, R.id.iv_close)
        buttons.forEachIndexed { index, id ->
            val button = root.findViewById<ImageView>(id)!!
            button.setOnClickListener(ControlClickListener(this, button, index))
        }
        root.findViewById<View>(R.id.tv_font_up)!!.setOnClickListener(FontSizeClickListener(this, 0))
        root.findViewById<View>(R.id.tv_font_down)!!.setOnClickListener(FontSizeClickListener(this, 1))
        val colors = root.findViewById<LinearLayout>(R.id.ll_colors)!!
        // Each swatch is 24dp square with a quarter of that as side margins. At density 2 this
        // gives 48px squares with 12px margins.
        val size = (24 * resources.displayMetrics.density).toInt()
        LYRIC_COLORS.forEachIndexed { index, color ->
            val swatch = View(this)
            swatch.setBackgroundColor(color)
            swatch.setOnClickListener(SettingClickListener(this, color, index))
            colors.addView(swatch, LinearLayout.LayoutParams(size, size).apply { setMargins(size / 4, 0, size / 4, 0) })
            swatches.add(swatch)
        }
        // New refs hold the drag state for this one listener.
        root.setOnTouchListener(DragTouchListener(root, Ref.IntRef(), Ref.IntRef(), Ref.FloatRef(), Ref.FloatRef(),
            Ref.BooleanRef(), Ref.BooleanRef(), this))
        wm.addView(root, params)
        windowManager = wm
        overlayView = root
        // This marks the swatch of the saved colour. -1 marks none.
        highlightControl(LYRIC_COLORS.indexOf(lyricColor))
        updateLyrics()
    }

    fun isKaraokeActive(): Boolean = isPlaying && lyricLines.isNotEmpty()

    /** The share of the current line sung at the clock's position: whole words passed, and the running word in part. */
    fun computeKaraokeProgress(): Float {
        // An empty currentLyric would make the division below divide by zero.
        if (lyricLines.isEmpty() || currentLyric.isEmpty()) {
            return 0f
        }
        // The clock is the base position plus the time since startTimeMs while it runs, and frozen
        // otherwise. For example, base 10000 started 1500ms ago with offset 200 gives elapsed
        // 11300.
        val position = basePosition + if (isTimerRunning) SystemClock.elapsedRealtime() - startTimeMs else 0L
        val elapsed = position - lyricOffset
        var sung = 0f
        for (word in lyricLines) {
            // Finished words add their whole length and the running word adds a fraction. The loop
            // stops at the first unfinished word. For example, "ab" at 0/1000 and "cd" at
            // 1000/1000 with elapsed 1500 give 2+1=3 of "abcd", which is 0.75.
            if (elapsed >= word.startMs + word.durationMs) {
                sung += word.text.length
            } else {
                // The duration check avoids dividing by zero. A zero-length word counts only once
                // elapsed reaches its start, through the branch above.
                if (elapsed > word.startMs && word.durationMs > 0) {
                    sung += word.text.length * (elapsed - word.startMs).toFloat() / word.durationMs
                }
                break
            }
        }
        // The divisor is the whole line, so text outside the segments keeps the share below 1.
        return (sung / currentLyric.length).coerceIn(0f, 1f)
    }

    /** Even lines are sung in the upper view, odd ones in the lower one. */
    private fun currentLineInPrimary() = lineIndex % 2 == 0 || secondaryText.isEmpty()

    fun updateLyrics() {
        val primary = primaryView ?: return
        val secondary = secondaryView ?: return
        // The update is posted rather than drawn directly, so a call from any thread touches the
        // views only on the main looper. Before the overlay is built, the method returns early.
        mainHandler.post(KaraokeTextUpdateTask(lineIndex % 2 == 0, this, primary, primaryText, lastProgress, secondary))
    }

    fun refreshProgress() {
        if (!isKaraokeActive()) {
            return
        }
        // Only the view holding the current line is updated; the other keeps its last state.
        lastProgress = computeKaraokeProgress()
        (if (currentLineInPrimary()) primaryView else secondaryView)?.setProgress(lastProgress)
    }

    /** The current line (highlight) in the lyric colour, with karaoke progress or whole; the other line dimmed. */
    fun updateLyricView(view: DesktopKaraokeTextView, text: String, highlight: Boolean, karaoke: Boolean, progress: Float) {
        if (highlight) {
            // Without karaoke the progress is 1, so the whole current line shows in the lyric
            // colour.
            view.setLyric(text, textSize, Color.WHITE, lyricColor, if (karaoke) progress else 1f)
        } else {
            // The other line is drawn at 80% of the text size, in grey, with no highlight.
            view.setLyric(text, textSize * 0.8f, Color.LTGRAY, lyricColor, 0f)
        }
    }

    /** Marks the colour swatch at index as chosen. */
    fun highlightControl(index: Int) {
        // The chosen swatch is fully opaque and every other swatch is at 0.35.
        swatches.forEachIndexed { i, swatch -> swatch.alpha = if (i == index) 1f else 0.35f }
    }

    fun saveSettings() {
        // apply writes in the background, under the same file and keys that onCreate reads.
        getSharedPreferences("desktop_lyrics", MODE_PRIVATE).edit()
            .putFloat("textSize", textSize).putInt("lyricColor", lyricColor).apply()
    }

    override fun onDestroy() {
        // Polling stops before the window is removed, so no tick runs after the views are gone.
        mainHandler.removeCallbacks(progressRunnable)
        // The window is removed only if it was added.
        overlayView?.let { windowManager?.removeView(it) }
        overlayView = null
        @Suppress("DEPRECATION")
        stopForeground(true)
        super.onDestroy()
    }
}
