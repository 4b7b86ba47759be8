/*
 * Draws a translucent disc in the primary colour that grows and fades, driven by one endlessly
 * repeating animator. The animator's update listener stores the fraction, from 0 to 1, and
 * invalidates the view. onDraw turns that fraction into a radius and an alpha. It draws nothing
 * while the animator is not started, so after stopPulse the view is blank.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.beltevik.sdk.ext.taggingviewer.R

/**
 * Draws a ring that grows from the centre and fades, again and again, while pulsing; it sits
 * behind the [PlayButton] to mark it as the main action.
 */
internal class RipplePulseLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.color_primary)
        style = Paint.Style.FILL
    }

    private var fraction = 0f

    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1200L
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener {
            fraction = it.animatedValue as Float
            invalidate()
        }
    }

    fun startPulse() {
        // Repeated calls leave a running pulse alone instead of starting it again.
        if (!animator.isStarted) animator.start()
    }

    fun stopPulse() {
        animator.cancel()
        fraction = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!animator.isStarted) return
        // Alpha falls from 128 to 0 as the radius grows to half the shorter side. For example, a
        // 200 by 100 view at fraction 0.5 gives alpha 64 and a radius of 25.
        paint.alpha = ((1f - fraction) * 128).toInt()
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f * fraction, paint)
    }

    override fun onDetachedFromWindow() {
        // Cancelling here stops the endless animator from invalidating a view that is no longer
        // attached.
        animator.cancel()
        super.onDetachedFromWindow()
    }
}
