/*
 * Extension helpers for Android views and text views that switch visibility, fade alpha, set up
 * text and compound drawables, tween background colors, start layout transitions and edit margins.
 * The fade and color helpers follow one order. They cancel the view's running animations, then
 * pick a duration: a non-zero custom value, otherwise the platform short animation time. They then
 * either animate toward the target state or, when the duration is not positive or nothing needs
 * animating, apply the final state at once.
 */
package com.beltevik.sdk.ext.utils

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.DimenRes
import androidx.annotation.RestrictTo
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import java.lang.ref.WeakReference
import java.util.Locale

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun View.dpToPixel(dp: Int): Int = context.dpToPixel(dp)

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun View.cancelAllAnimations() {
    // Both calls are needed: clearAnimation stops a legacy view Animation, while
    // animate().cancel() stops the ViewPropertyAnimator that the fade helpers below drive.
    clearAnimation()
    animate().cancel()
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Resources.mediumAnimation(): Long =
    getInteger(android.R.integer.config_mediumAnimTime).toLong()

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Resources.shortAnimation(): Long =
    getInteger(android.R.integer.config_shortAnimTime).toLong()

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Resources.longAnimation(): Long =
    getInteger(android.R.integer.config_longAnimTime).toLong()

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun View.gone() {
    visibility = View.GONE
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun View.invisible() {
    visibility = View.INVISIBLE
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun View.visible() {
    visibility = View.VISIBLE
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun TextView.showWithText(@StringRes text: Int) {
    visibility = View.VISIBLE
    setText(text)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun TextView.setThemeTextColor(@AttrRes color: Int) {
    setTextColor(context.getThemeColor(color))
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun View.setThemeColorBackground(@AttrRes color: Int) {
    setBackgroundColor(context.getThemeColor(color))
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun View.animateGone(durationInMsCustom: Long = 0) {
    cancelAllAnimations()
    // If already invisible or set to gone do immediately
    if ((alpha == 0f) || visibility == View.GONE) {
        gone()
        return
    }
    // Zero means "use the default", so animateGone() fades over config_shortAnimTime and
    // animateGone(400) over 400 ms. A negative custom value takes the immediate branch.
    val duration = if (durationInMsCustom != 0L) durationInMsCustom else resources.shortAnimation()
    if (duration > 0) {
        // The end action keeps only a weak reference, so it does not hold the view alive during
        // the fade. If the view has been collected by then, nothing happens.
        val weakView = WeakReference(this)
        animate().alpha(0f).setDuration(duration).withEndAction {
            weakView.get()?.gone()
        }.start()
    } else {
        gone()
        // Alpha is zeroed as in the animated branch, so a later animateVisible fades in from 0.
        alpha = 0f
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun View.animateInvisible(durationInMsCustom: Long = 0) {
    cancelAllAnimations()
    val duration = if (durationInMsCustom != 0L) durationInMsCustom else resources.shortAnimation()
    // The fade runs only when something visible is left to fade. Visibility is never changed here,
    // so the view keeps its space in the layout.
    if ((alpha != 0f) && visibility != View.GONE && duration > 0) {
        animate().alpha(0f).setDuration(duration).withEndAction {
            alpha = 0f
        }.start()
    } else {
        alpha = 0f
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun View.animateVisible(durationInMsCustom: Long = 0, visibleAlpha: Float = 1f) {
    // Cancelling drops the pending withEndAction of an earlier animateGone, so that gone() cannot
    // fire after the view is shown again.
    cancelAllAnimations()
    if (alpha == visibleAlpha && visibility == View.VISIBLE) {
        return
    }
    val duration = if (durationInMsCustom != 0L) durationInMsCustom else resources.shortAnimation()
    if (duration > 0) {
        // Worked cases: a view at alpha 1 but GONE, with visibleAlpha 1, restarts from 0 so the
        // fade is seen. A view left at 0.4 mid-fade continues from 0.4.
        alpha = if (alpha != visibleAlpha) alpha else 0f
        visibility = View.VISIBLE

        animate()
            .alpha(visibleAlpha)
            .setDuration(duration)
            .setListener(null)
            .start()
    } else {
        visibility = View.VISIBLE
        alpha = visibleAlpha
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun TextView.showWithText(text: String?) {
    visibility = View.VISIBLE
    this.text = text

}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun TextView.showWithTextAndListener(@StringRes text: Int, onClickListener: View.OnClickListener) {
    visibility = View.VISIBLE
    setText(text)
    setOnClickListener(onClickListener)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun TextView.showWithTextAndListener(@StringRes text: Int, onClickListener: (View) -> Unit) {
    // The lambda is wrapped in an OnClickListener and passed to the overload above.
    showWithTextAndListener(text, View.OnClickListener { onClickListener(it) })
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun TextView.resetCompoundDrawables() {
    setCompoundDrawables(null,null,null,null)
}

/**
 * Because formatArgs is vararg, capitalize must be passed by name. The string is formatted first
 * and upper-cased after, so the arguments are upper-cased too.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun <T: TextView> T.setTextResetCompound(
    @StringRes text: Int,
    vararg formatArgs: Any,
    capitalize: Boolean = false
) {
    visibility = View.VISIBLE
    resetCompoundDrawables()
    var string = context.getString(text, *formatArgs)
    if (capitalize) {
        string = string.uppercase(Locale.getDefault())
    }
    setText(string)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun TextView.setTextSizeRes(@DimenRes dimens: Int) {
    // getDimensionPixelSize rounds to whole pixels, and COMPLEX_UNIT_PX stops the TextView from
    // scaling the size again.
    setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources.getDimensionPixelSize(dimens).toFloat())
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun TextView.setTextWithCompound(
        @StringRes textRes: Int,
        compoundStart: Drawable? = null,
        compoundEnd: Drawable? = null) {
    // Each drawable is sized to its intrinsic bounds. Top and bottom drawables are cleared.
    setCompoundDrawablesWithIntrinsicBounds(
            compoundStart, null, compoundEnd, null)
    compoundDrawablePadding = dpToPixel(8)
    setText(textRes)
    visibility = View.VISIBLE
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun ViewGroup.applyAutoTransition(duration: Long = 0): ViewGroup {
    val transition = AutoTransition()
    transition.duration = if (duration != 0L) duration else resources.shortAnimation()
    // Layout changes made to this group's children after this call are animated on the next frame,
    // which is why the group is returned for chaining.
    TransitionManager.beginDelayedTransition(this, transition)
    return this
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun View.postOnAnimationDelayed(delayed: Long, action: () -> Unit) {
    return ViewCompat.postOnAnimationDelayed(this, Runnable { action() }, delayed)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun View.animateBetweenColors(colorFrom: Int, colorTo: Int, durationInMsCustom: Long = 0) {
    cancelAllAnimations()
    val duration = if (durationInMsCustom != 0L) durationInMsCustom else resources.shortAnimation()
    // A background that is not a ColorDrawable is treated like no background.
    val currentBackground = background as? ColorDrawable

    if (currentBackground?.color == colorTo) {
        return
    }
    // Trace: current red, from blue, to green starts at red, while current blue starts at blue.
    // With no color background the view is set straight to colorTo and no animator starts.
    val startColor = if (currentBackground?.color == colorFrom || currentBackground == null)
        colorFrom else currentBackground.color
    val drawable = ColorDrawable(
            if (duration > 0 && currentBackground != null)
                startColor else colorTo)
    ViewCompat.setBackground(this, drawable)
    if (duration > 0 && currentBackground != null) {
        // ArgbEvaluator interpolates each color channel. Each update rewrites the one drawable's
        // color and sets it again as the background.
        val anim = ValueAnimator.ofObject(ArgbEvaluator(), startColor, colorTo)
        anim.addUpdateListener {
            drawable.color = it.animatedValue as Int
            ViewCompat.setBackground(this@animateBetweenColors, drawable)
        }
        anim.duration = duration
        anim.start()
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun View.updateMargin(action: ViewGroup.MarginLayoutParams.() -> Unit): View =
        apply {
            // Nothing happens unless the params are MarginLayoutParams. Assigning them back makes
            // the view request a new layout, which editing them in place does not.
            layoutParams?.castOrNull<ViewGroup.MarginLayoutParams>()?.apply {
                action()
                this@updateMargin.layoutParams = this@apply
            }
        }
