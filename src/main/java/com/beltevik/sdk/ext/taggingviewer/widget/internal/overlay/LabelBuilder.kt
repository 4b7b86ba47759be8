/*
 * Configures a tag label through chainable setters and enlarges the base class measurement by its
 * own margin. measureText sets the text size before the base class measures, so the measurement
 * uses that size. It then adds the margin twice to each texture dimension and once to each margin
 * entry.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal.overlay

import android.graphics.Paint
import android.graphics.Rect
import androidx.annotation.RestrictTo
import com.beltevik.sdk.viewer.internal.billboard.TagLabelBuilder
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

/**
 * A [TagLabelBuilder] with its own text size, margin, padding, corners and a centred label
 * (no pointer). Setters return this so calls can be chained.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class LabelBuilder(tracker: Tag2DTracker, text: String) : TagLabelBuilder(tracker, text) {
    private var textSize = 0f
    private var margin = 0

    fun textSize(size: Float) = apply { textSize = size }

    fun margin(margin: Int) = apply { this.margin = margin }

    fun padding(padding: Int) = apply {
        horizontalPadding = padding
        verticalPadding = padding
    }

    fun rounded() = apply { cornerRadius = ROUNDED_RADIUS }

    fun radius(radius: Float) = apply { cornerRadius = radius }

    fun centered() = apply { disablePointer() }

    override fun measureText(labelText: String, paint: Paint, textureSize: IntArray?, margin: IntArray?): Rect {
        // A size of zero or less keeps the paint's current text size, so calling textSize is
        // optional.
        if (textSize > 0f) paint.textSize = textSize
        val rect = super.measureText(labelText, paint, textureSize, margin)
        textureSize?.let {
            // For example, a margin of 8 on a 100 by 40 texture gives 116 by 56, and each base
            // margin entry grows by 8.
            it[0] += 2 * this.margin
            it[1] += 2 * this.margin
        }
        margin?.let {
            it[0] += this.margin
            it[1] += this.margin
        }
        return rect
    }

    private companion object {
        const val ROUNDED_RADIUS = 16f
    }
}
