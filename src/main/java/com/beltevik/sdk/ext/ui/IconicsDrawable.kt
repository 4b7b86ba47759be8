/*
 * Draws a text label centred on a filled rounded rectangle, configured with chainable setters.
 * sizePx sets both the intrinsic size and the bounds. Each draw call fits the text to the bounds
 * height minus the padding on both sides.
 */
package com.beltevik.sdk.ext.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

import androidx.annotation.ColorInt
import androidx.annotation.RestrictTo

/**
 * A text badge: [iconText] drawn centred in [color] on a rounded square of [backgroundColor].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class IconicsDrawable : Drawable() {
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private var text: String = ""
    /**
     * Stays -1 until sizePx is called, and -1 tells views that the drawable has no intrinsic size.
     */
    private var size = -1
    private var padding = 0
    private var radius = 0f

    fun iconText(text: String?) = apply { this.text = text.orEmpty() }

    fun backgroundColor(@ColorInt color: Int) = apply { backgroundPaint.color = color }

    fun color(@ColorInt color: Int) = apply { textPaint.color = color }

    fun sizePx(size: Int) = apply {
        this.size = size
        setBounds(0, 0, size, size)
    }

    fun paddingPx(padding: Int) = apply { this.padding = padding }

    fun roundedCornersPx(radius: Int) = apply { this.radius = radius.toFloat() }

    override fun draw(canvas: Canvas) {
        val b = bounds
        canvas.drawRoundRect(RectF(b), radius, radius, backgroundPaint)
        // The text fills the square inside the padding, shrunk to fit its width.
        val inner = (b.height() - 2 * padding).toFloat().coerceAtLeast(1f)
        textPaint.textSize = inner
        val width = textPaint.measureText(text)
        // Shrinks the text in proportion to its overflow. With an inner height of 40 and a
        // measured width of 80, the size becomes 20, which brings the width to about 40.
        if (width > inner) textPaint.textSize = inner * inner / width
        // Ascent is negative, so subtracting the midpoint of ascent and descent puts the middle of
        // the glyphs on the vertical centre of the bounds.
        val y = b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(text, b.exactCenterX(), y, textPaint)
    }

    override fun getIntrinsicWidth() = size

    override fun getIntrinsicHeight() = size

    override fun setAlpha(alpha: Int) {
        // Both paints get the alpha, so the background and the text fade together.
        backgroundPaint.alpha = alpha
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        textPaint.colorFilter = colorFilter
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
