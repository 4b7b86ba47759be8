/*
 * Draws a circular progress ring: a background track of targetProgress degrees, plus a foreground
 * arc that grows clockwise from the top in proportion to progress over max and never goes past the
 * track. Colors and stroke widths come from styled XML attributes at construction. The setters can
 * change them later, and each setter calls invalidate so onDraw repaints with the new values.
 * onMeasure forces a square size and recomputes the arc bounds. onDraw draws nothing until the
 * rectangle and both paints exist.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import com.beltevik.sdk.common.internal.coroutines.MathUtil
import com.beltevik.sdk.ext.taggingviewer.R

import proguard.KeepName

/**
 * Simple circle progress bar which can be set with an interval to be tracked.
 */
@KeepName
internal class CircleProgressBar(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Arc bounds, inset by half the outer stroke width so that stroke stays inside the view; the
     * inset is recomputed only in onMeasure.
     */
    private var progressRect: RectF? = null
    private var progressBarThickness = 4f
    private var progressBarOuterThickness = 4f
    private var progressBarColor = ContextCompat.getColor(context, R.color.color_primary)
    /**
     * While this holds the sentinel, the track color is derived from progressBarColor rather than
     * stored here.
     */
    private var backgroundColor = Integer.MIN_VALUE
    /**
     * Upper limit of both arcs in degrees; at 360 the track is a full circle and the progress arc
     * is limited only by the clamp.
     */
    private var targetProgress = 360
    /**
     * Canvas angles run clockwise from the 3 o'clock position, so -90 starts both arcs at 12
     * o'clock.
     */
    private val startAngle = -90
    private var backgroundPaint: Paint? = null
    private var progressPaint: Paint? = null

    private var progress: Float = 0f
    private var min: Int = 0
    private var max: Int = 100

    /**
     * Keeps the RGB channels and scales only alpha, rounding; e.g. an opaque color (alpha 255)
     * with factor 0.2 gets alpha 51.
     */
    private fun scaleAlpha(color: Int, factor: Float): Int {
        return Color.argb(
                Math.round(Color.alpha(color) * factor), Color.red(color),
                Color.green(color), Color.blue(color)
        )
    }

    /**
     * Must stay below the field declarations: Kotlin runs initializers in source order, and
     * loadAttributes reads the fields' defaults before it overwrites them.
     */
    init {
        loadAttributes(context, attrs)
    }

    private fun loadAttributes(context: Context, attrs: AttributeSet?) {
        progressRect = RectF()
        var array: TypedArray
        // Without attrs the field defaults are kept as they are and only the paints are built.
        if (attrs != null) {
            array = context.theme
                    .obtainStyledAttributes(attrs, R.styleable.BeltevikCircleProgressBar, 0, 0)
            try {
                progressBarThickness =
                        array.getDimension(R.styleable.BeltevikCircleProgressBar_progressBarThickness, progressBarThickness)
                progressBarOuterThickness = array.getDimension(
                        R.styleable.BeltevikCircleProgressBar_progressBarOuterThickness,
                        progressBarOuterThickness
                )
                progress = array.getFloat(R.styleable.BeltevikCircleProgressBar_progressVal, progress)
                progressBarColor = array.getInt(R.styleable.BeltevikCircleProgressBar_progressbarColor, progressBarColor)
                // Integer.MIN_VALUE marks that no explicit background color was given
                backgroundColor = array.getInt(R.styleable.BeltevikCircleProgressBar_backgroundColor, Integer.MIN_VALUE)
                min = array.getInt(R.styleable.BeltevikCircleProgressBar_min, min)
                max = array.getInt(R.styleable.BeltevikCircleProgressBar_max, max)

            } finally {
                // The TypedArray is returned for reuse even if a read throws, hence the finally
                // block.
                array.recycle()
            }
        }

        val actualBackgroundColor = if (backgroundColor == Integer.MIN_VALUE) {
            scaleAlpha(progressBarColor, 0.2f)
        } else {
            backgroundColor
        }
        // The track paint takes progressBarThickness, while the progress paint below takes
        // progressBarOuterThickness.
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = actualBackgroundColor
            style = Paint.Style.STROKE
            strokeWidth = progressBarThickness
        }

        progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = progressBarColor
            style = Paint.Style.STROKE
            strokeWidth = progressBarOuterThickness
        }
    }

    /**
     * Measures the view as a square with the smaller of the two measured dimensions.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)

        // The smaller side keeps the arc circular; e.g. a 120x80 result is measured as 80x80.
        val min = Math.min(width, height)
        setMeasuredDimension(min, min)

        progressRect?.apply {
            // Half of a stroke lies outside its path, so with size 100 and outer thickness 4 the
            // rect runs from 2 to 98.
            val offset = progressBarOuterThickness / 2
            val start = 0 + offset
            val end = min - offset
            set(start, start, end, end)
        }
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val rect = progressRect
        val backPaint = backgroundPaint
        val progPaint = progressPaint

        if (rect == null || backPaint == null || progPaint == null) {
            return
        }

        canvas.drawArc(rect, startAngle.toFloat(), targetProgress.toFloat(), false, backPaint)

        // E.g. progress 25 with max 100 gives 360 * 25 / 100 = 90 degrees, a quarter ring from 12
        // to 3 o'clock.
        var sweep = MathUtil.clamp(360 * progress / max, 0f, 360f)

        // Takes the smaller of sweep and targetProgress: with targetProgress 60, a 90-degree sweep
        // draws only 60. A Float.MAX_VALUE progress therefore draws exactly the track's length.
        sweep = targetProgress.toFloat().takeIf { sweep > it } ?: sweep

        canvas.drawArc(rect, startAngle.toFloat(), sweep, false, progPaint)
    }

    /**
     * The maximum value for the progress.
     */
    fun setMaxProgress(max: Int) {
        this.max = max
        invalidate()
    }

    fun setProgress(progress: Float) {
        this.progress = progress
        invalidate()
    }

    fun setProgressBarColor(@ColorInt progressBarColor: Int) {
        // The color is applied to the existing paints at once, so no re-read of attributes is
        // needed; the track follows the new color at 20% alpha only when no explicit background
        // color was set.
        backgroundPaint?.color = if (backgroundColor == Integer.MIN_VALUE) {
            scaleAlpha(progressBarColor, 0.2f)
        } else {
            backgroundColor
        }
        progressPaint?.color = progressBarColor
        this.progressBarColor = progressBarColor
        invalidate()
    }

    fun setProgressBarOuterThickness(outerThickness: Float) {
        // The stroke width changes at once, but progressRect keeps its old inset until the next
        // onMeasure.
        progressPaint?.strokeWidth = outerThickness
        progressBarOuterThickness = outerThickness
        invalidate()
    }

    fun setProgressBarThickness(innerWidth: Float) {
        backgroundPaint?.strokeWidth = innerWidth
        progressBarThickness = innerWidth
        invalidate()
    }

    /**
     * The arc length in degrees that the progress is capped to; values outside 0..360 are ignored.
     */
    fun setTargetProgress(targetProgress: Int) {
        if (targetProgress in 0..360) {
            this.targetProgress = targetProgress
            invalidate()
        }
    }
}
