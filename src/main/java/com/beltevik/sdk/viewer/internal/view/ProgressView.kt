/*
 * A flat bar in the fyuse tint color whose width shows progress as a share of its parent's width.
 * setProgress divides the parent's scaleX out of that width. When the parent is stretched
 * vertically it also adds a top margin, then applies the new layout params and requests a redraw.
 */
package com.beltevik.sdk.viewer.internal.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import androidx.core.content.ContextCompat
import com.beltevik.sdk.viewer.R

@RestrictTo(LIBRARY_GROUP_PREFIX)
class ProgressView : View {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.setBackgroundColor(ContextCompat.getColor(context,R.color.fyuse_tint_color))
    }

    fun setProgress(percentage :Int){
        val scaleX = (parent as? View)?.scaleX ?: 1f
        val scaleY = (parent as? View)?.scaleY ?: 1f
        val offset = (parent as? View)?.height
        val lp = this.layoutParams

        //Offset the bar when the parent view is stretched vertically
        if(scaleY > 1 && offset != null) {
            // For example, scaleY 1.5 on a parent 400 px tall gives 0.5 * 0.5 * 400 = 100 px of
            // top margin.
            val margin: Int = (.5f * (scaleY - 1) * offset).toInt()
            (lp as ViewGroup.MarginLayoutParams).setMargins(0, margin, 0, 0)
        }
        (parent as? View)?.let { lp?.width = (((percentage.toFloat()/100)/scaleX) * it.width).toInt() }

        // The width set above works like this: 50 percent of a 1000 px parent at scaleX 2 gives
        // 0.5 / 2 * 1000 = 250 px. Reassigning layoutParams requests a new layout.
        this.layoutParams = lp

        this.postInvalidate()
    }
}
