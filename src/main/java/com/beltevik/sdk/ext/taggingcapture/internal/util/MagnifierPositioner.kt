package com.beltevik.sdk.ext.taggingcapture.internal.util

import android.view.View
import androidx.annotation.RestrictTo
import androidx.core.math.MathUtils
import com.beltevik.sdk.ext.taggingcapture.R

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
object MagnifierPositioner {

    // Cached on first use
    private var magnifierSize: Int = 0
    /**
     * Both sizes live on the object, so they are shared across every view that uses it.
     */
    private var tagSize: Int = 0

    fun positionMagnifier(
        view: View,
        tagSetter: View,
        rawX: Float,
        rawY: Float,
        offsetHalfMagnifier: Boolean,
        resolver: (Float, Float) -> Unit
    ) {

        // Zero marks the sizes as not yet loaded, so a zero dimension would be read again on every
        // call.
        if (magnifierSize == 0) {
            magnifierSize = view.context.resources.getDimensionPixelSize(R.dimen.cm_tagMagnifier)
            tagSize = view.context.resources.getDimensionPixelSize(R.dimen.cm_tagMagnifier)
        }

        // The right shift halves the size, e.g. 101 px gives 50.
        val halfTagMagnifier = magnifierSize.shr(1)
        val halfTagSize = tagSize.shr(1)
        val screenPos = IntArray(2)
        view.getLocationInWindow(screenPos)

        // Converting to screen space in the first place
        val x = screenPos[0] + rawX - when {
            offsetHalfMagnifier -> 0
            else -> halfTagMagnifier
        }
        // When offsetHalfMagnifier is false, the point moves up and left, e.g. screenPos (10,20),
        // raw (100,100) and size 80 give (70,80).
        val y = screenPos[1] + rawY - when {
            offsetHalfMagnifier -> 0
            else -> halfTagSize
        }

        // Keeps the point within the view's window bounds, e.g. x = 5 for a view spanning 10..410
        // becomes 10.
        val cx = MathUtils.clamp(
            x,
            screenPos[0].toFloat(),
            (screenPos[0] + view.width).toFloat()
        )
        val cy = MathUtils.clamp(
            y,
            screenPos[1].toFloat(),
            (screenPos[1] + view.height).toFloat()
        )

        tagSetter.apply {
            // tagSetter is positioned by its top-left corner, so half its size is subtracted to
            // centre it on (cx, cy).
            this.x = cx - halfTagMagnifier
            this.y = cy - halfTagSize
        }

        // Translate x/y back to the view.
        // Since we clamped cx/cy above, there is no need to clamp these values again
        val tx = cx - screenPos[0]
        val ty = cy - screenPos[1]
        resolver(tx, ty)
    }

    /**
     * Set the tag
     * If [onTop] is set: place the magnifier at the given position
     * Otherwise: report the current tag centre
     *
     * This function should always be called with [x] and [y] as view-space coordinates
     */
    fun positionTag(
        onTop: Boolean,
        view: View,
        tagSetter: View,
        x: Float,
        y: Float,
        resolver: (Float, Float) -> Unit
    ): Boolean {

        if (onTop) {
            positionMagnifier(view, tagSetter, x, y, false, resolver)
        } else {
            // Undoes the centring from positionMagnifier to recover the tag centre from
            // tagSetter's top-left corner.
            val mx = tagSetter.x + (magnifierSize shr 1)
            val my = tagSetter.y + (tagSize shr 1)
            // Tag centre in window space
            val screenPos = IntArray(2)
            view.getLocationInWindow(screenPos)

            // Translate x and y to view space
            val tx = mx - screenPos[0]
            val ty = my - screenPos[1]

            resolver(tx, ty)
        }
        // Returns onTop unchanged, so the caller knows which branch ran.
        return onTop
    }
}
