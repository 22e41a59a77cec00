/*
 * setLyric changes the text, the size, both colours and the progress in one call, and requests a
 * new layout because the width follows the text and size. setProgress only redraws, which keeps
 * frequent progress ticks cheap. onMeasure sizes the view to the text plus padding, and onDraw
 * centres the text and paints the highlight copy inside a clip.
 */
package com.example.peekpro.music

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

/**
 * One lyric line of the desktop overlay: the text in its base colour, and over it the part sung so far (progress
 * 0..1 of the text's width) in the highlight colour.
 */
class DesktopKaraokeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Only the base copy casts a shadow; the highlight copy is drawn over it without one.
     */
    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { setShadowLayer(3f, 1f, 1f, Color.BLACK) }
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var text = ""
        private set
    var progress = 0f
        private set
    val highlightColor get() = highlightPaint.color

    fun setLyric(text: String, sizeSp: Float, baseColor: Int, highlightColor: Int, progress: Float) {
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, resources.displayMetrics)
        basePaint.textSize = px
        highlightPaint.textSize = px
        basePaint.color = baseColor
        highlightPaint.color = highlightColor
        this.text = text
        // The clamp keeps the clip inside the text. For example, 1.3 draws as 1 and -0.2 draws as
        // 0.
        this.progress = progress.coerceIn(0f, 1f)
        requestLayout()
        invalidate()
    }

    fun setProgress(progress: Float) {
        this.progress = progress.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val fm = basePaint.fontMetrics
        val w = basePaint.measureText(text) + paddingLeft + paddingRight
        val h = fm.descent - fm.ascent + paddingTop + paddingBottom
        // The +1 makes up for the float being truncated by toInt. resolveSize still lets an exact
        // spec from the parent decide the size.
        setMeasuredDimension(resolveSize(w.toInt() + 1, widthMeasureSpec), resolveSize(h.toInt() + 1, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val textWidth = basePaint.measureText(text)
        // The text is centred in the actual width. When the view is wider than the text, for
        // example because it is laid out at full width, x is greater than 0.
        val x = (width - textWidth) / 2f
        val y = paddingTop - basePaint.fontMetrics.ascent
        canvas.drawText(text, x, y, basePaint)
        if (progress > 0f) {
            canvas.save()
            // The clip reaches from x to a fraction of the text width. For example, text 200px
            // wide at progress 0.25 shows the highlight over its first 50px.
            canvas.clipRect(x, 0f, x + textWidth * progress, height.toFloat())
            canvas.drawText(text, x, y, highlightPaint)
            canvas.restore()
        }
    }
}
