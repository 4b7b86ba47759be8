/*
 * Small view helpers for the viewer: reading float and color theme attributes with a default,
 * converting dp to pixels, reading the platform animation durations, and fading views out or to a
 * target alpha. The fade helpers cancel any running animation first. They use the short animation
 * time when the duration is -1, and finish at once when the duration is zero or less. Their
 * animation callbacks reach the view only through a weak reference.
 */
package com.beltevik.sdk.viewer.internal.util

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import androidx.core.content.res.ResourcesCompat
import java.lang.ref.WeakReference

@RestrictTo(LIBRARY_GROUP_PREFIX)
internal fun Context.resolveFloatAttr(@AttrRes attr : Int, def : Float = 0f) : Float {
    val value = TypedValue()
    var res = def
    // The default is returned unchanged when the theme does not define the attribute. A nonzero
    // resourceId means the attribute named a resource, which is read through ResourcesCompat;
    // otherwise the float is taken from the TypedValue itself.
    if (theme.resolveAttribute(attr, value, true)) {
        res = if (value.resourceId != 0) {
            ResourcesCompat.getFloat(resources, value.resourceId)
        } else {
            value.float
        }
    }
    return res
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
internal fun getFloatDimen(resources: Resources, @DimenRes dimen : Int) : Float {
    return ResourcesCompat.getFloat(resources, dimen)
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
internal fun dpToPx(context: Context, dp : Int) : Int {
    // densityDpi divided by 160, the baseline density, gives the scale, so 10 dp at 480 dpi is 10
    // * 3 = 30 px. The result is truncated, not rounded.
    return (dp * (context.resources.displayMetrics.densityDpi / 160f)).toInt()
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
internal fun Context.resolveColorAttr(@AttrRes attr: Int, @ColorInt def: Int = 0): Int {
    val value = TypedValue()
    var res = def
    if (theme.resolveAttribute(attr, value, true)) {
        res = if (value.resourceId != 0) {
            ResourcesCompat.getColor(resources, value.resourceId, theme)
        } else {
            // An inline color comes back as the packed ARGB int held in data.
            value.data
        }
    }
    return res
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
internal fun getLongAnimTime(resources: Resources) : Long {
    return resources.getInteger(android.R.integer.config_longAnimTime).toLong()
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
internal fun getMediumAnimTime(resources: Resources) : Long {
    return resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
internal fun getShortAnimTime(resources: Resources) : Long {
    return resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
internal fun View.cancelAnimations() {
    // Clears both a view Animation and any ViewPropertyAnimator run, so a new fade does not
    // compete with an old one.
    clearAnimation()
    animate().cancel()
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
internal fun View.fadeOut(durationInMsCustom: Long = -1) {
    cancelAnimations()

    // A view that is already transparent or gone is just set to GONE, with no animation.
    if (alpha == 0f || visibility == View.GONE) {
        visibility = View.GONE
        return
    }

    // -1 selects the system short animation time; any other value, 0 included, is used as given.
    val durationInMs = durationInMsCustom.takeIf { it != -1L } ?: getShortAnimTime(resources)

    if (durationInMs > 0) {
        // The end action holds only a weak reference, so it does not keep the view alive; if the
        // view has been collected, nothing happens.
        val viewReference = WeakReference(this)
        animate().alpha(0.0f)
            .setDuration(durationInMs)
            .withEndAction {
                viewReference.get()?.let {
                    it.visibility = View.GONE
                }
            }
            .start()
    } else {
        // A zero or negative duration hides at once and leaves alpha at 0, the same end state the
        // animation reaches.
        this.visibility = View.GONE
        this.alpha = 0f
    }
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
internal fun View.fadeTo(durationInMsCustom: Long = -1, alpha: Float = 1f) {
    cancelAnimations()

    // The call returns early only when the view is already VISIBLE at the target alpha, so a
    // hidden view at the target alpha still fades in.
    if ((this.alpha == alpha) && (visibility == View.VISIBLE)) {
        return
    }

    val durationInMs = durationInMsCustom.takeIf { it != -1L } ?: getShortAnimTime(resources)

    if (durationInMs > 0) {
        val viewReference = WeakReference(this)
        animate().alpha(alpha)
            .withStartAction {
                viewReference.get()?.let {
                    // When alpha already equals the target, it is reset to 0 so the fade starts
                    // from transparent; otherwise it starts from the current alpha. The view
                    // becomes VISIBLE only when the animation starts.
                    it.alpha = if((it.alpha == alpha)){
                        0f
                    } else {
                        it.alpha
                    }
                    it.visibility = View.VISIBLE
                }
            }
            .setDuration(durationInMs)
            .start()
    } else {
        this.visibility = View.VISIBLE
        this.alpha = alpha
    }
}
