/*
 * Extension helpers on FyuseView for its placeholder image. A view tag under
 * R.id.fyuseViewIsAnimating marks a fade in progress. fadeOutPlaceholder sets the tag and ignores
 * further calls until the fade ends. The zero-duration path and setPlaceholderDrawable both clear
 * the tag, so a later fade can start.
 */
package com.beltevik.sdk.viewer.internal.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.drawable.Drawable
import android.view.View
import com.beltevik.sdk.viewer.R
import com.beltevik.sdk.viewer.view.FyuseView

internal fun FyuseView.fadeOutPlaceholder(duration: Long = 200) {
    // A duration of zero hides the placeholder at once and clears the in-progress mark.
    if(duration == 0L) {
        placeHolder.clearAnimation()
        placeHolder.visibility = View.GONE
        setTag(R.id.fyuseViewIsAnimating, null)
        return
    }

    if (getTag(R.id.fyuseViewIsAnimating) != null) {
        return
    }
    setTag(R.id.fyuseViewIsAnimating, true)
    placeHolder.clearAnimation()

    placeHolder.animate().alpha(0f).setDuration(duration).setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            placeHolder.visibility = View.GONE
            setTag(R.id.fyuseViewIsAnimating, null)
        }
    }).start()
}

internal fun FyuseView.setPlaceholderDrawable(drawable: Drawable?) {
    if (drawable != null) {
        placeHolder.animate().cancel()
        setTag(R.id.fyuseViewIsAnimating, null)
        // alpha is reset to 1 because an earlier fade may have left it at or near 0.
        placeHolder.alpha = 1f
        placeHolder.visibility = View.VISIBLE
        placeHolder.setImageBitmap(null)
        placeHolder.setImageDrawable(drawable)
    } else {
        // A null drawable only hides the placeholder; the previous image stays set.
        placeHolder.visibility = View.GONE
    }
}

internal fun FyuseView.isPlaceholderHidden(): Boolean {
    // INVISIBLE and GONE both count as hidden.
    return placeHolder.visibility != View.VISIBLE
}
