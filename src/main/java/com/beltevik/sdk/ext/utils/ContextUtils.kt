/*
 * Extension helpers that resolve colors, floats and drawables from resources or the current theme,
 * tint drawables, check whether an activity or fragment can still be used, open web pages, toggle
 * window fullscreen flags, copy to the clipboard, hide the keyboard and convert dp to pixels. Many
 * take a nullable receiver and return null, false or transparent, or do nothing, when it is null,
 * so a context that may already be gone can be passed in. Every tinting helper ends in the
 * Context? getSupportTintedVectorDrawable, which loads through getSupportDrawable before applying
 * the tint. The theme-based variants first resolve their color through getThemeColor.
 */
package com.beltevik.sdk.ext.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager

import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.RestrictTo
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment

import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.util.NetworkUtils

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@SuppressLint("MissingPermission")
fun Context.connectedToWifi(): Boolean {
    return NetworkUtils.isOnWifi(this)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@ColorInt
fun Context?.getSupportColorRes(@ColorRes colorRes: Int): Int = if (this == null) {
    Color.TRANSPARENT
} else {
    ContextCompat.getColor(this, colorRes)
}

// A null fragment or context yields 0.
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@ColorInt
fun Fragment?.getSupportColorRes(@ColorRes colorRes: Int): Int = this?.context.getSupportColorRes(colorRes)

/**
 * Resolves the color resource before tinting; with a null receiver the color falls back to
 * transparent, but the drawable lookup also returns null, so the result is null.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context?.getSupportTintedVectorDrawableRes(
    @DrawableRes resId: Int,
    @ColorRes colorRes: Int
) = getSupportTintedVectorDrawable(resId, getSupportColorRes(colorRes))

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Fragment?.getSupportTintedVectorDrawable(
    @DrawableRes resId: Int,
    @ColorInt color: Int
): Drawable? = this?.context?.getSupportTintedVectorDrawable(resId, color)

/**
 * Returns null when the receiver is null or the drawable cannot be loaded; otherwise it returns
 * the wrapped, mutated copy carrying the tint.
 */
fun Context?.getSupportTintedVectorDrawable(
    @DrawableRes resId: Int,
    @ColorInt color: Int
): Drawable? = this?.getSupportDrawable(resId)?.let { drawable ->
    DrawableCompat.wrap(drawable)?.let {
        // Without mutate, the tint would change the constant state shared by other drawables
        // loaded from the same resource.
        it.mutate()
        DrawableCompat.setTint(it, color)
        it
    }

}

/**
 * The color argument is a theme attribute; if it does not resolve, getThemeColor's default makes
 * the tint transparent.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context?.getThemeTintedVectorDrawable(
    @DrawableRes resId: Int,
    @AttrRes color: Int
) = this?.getSupportTintedVectorDrawable(resId, getThemeColor(color))

/**
 * Same as getThemeTintedVectorDrawable except that the caller chooses the color used when the
 * attribute does not resolve.
 */
fun Context?.getSupportThemeTintedVectorDrawable(
    @DrawableRes resId: Int,
    @AttrRes attrRes: Int,
    @ColorInt defColor: Int = Color.TRANSPARENT
) = this?.getSupportTintedVectorDrawable(resId, getThemeColor(attrRes, defColor))

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@ColorInt
fun Context.getThemeColor(@AttrRes color: Int, @ColorInt def: Int = Color.TRANSPARENT): Int = TypedValue().run {
    // With resolveRefs true, attribute references are followed; if the final value points at a
    // resource, that resource is loaded as a color against this theme, otherwise the inline color
    // in data is returned. Example: an attr set to a literal color has resourceId ID_NULL and
    // yields data, while an attr set to a color resource yields that resource's color.
    if (this@getThemeColor.theme.resolveAttribute(color, this, true)) {
        this.resourceId.takeIf { it != Resources.ID_NULL }?.let {
            ResourcesCompat.getColor(resources, it, theme)
        } ?: data
    } else {
        def
    }
}

/**
 * Any theme result equal to Color.TRANSPARENT, whether the attribute was unresolved or really is
 * fully transparent, falls back to the color resource res.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@ColorInt
fun Context.getThemeColorFromAttrOrRes(
    @AttrRes color: Int,
    @ColorRes res: Int
): Int = getThemeColor(color).takeIf { it != Color.TRANSPARENT }
    ?: ResourcesCompat.getColor(resources, res, theme)

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context.getThemeFloatFromAttr(@AttrRes color: Int, def: Float = 0f): Float = TypedValue().run {
    // Resolution matches getThemeColor, but an inline value is read with TypedValue.float, which
    // reinterprets data as a float; an unresolved attribute returns def.
    if (this@getThemeFloatFromAttr.theme.resolveAttribute(color, this, true)) {
        this.resourceId.takeIf { it != Resources.ID_NULL }?.let {
            ResourcesCompat.getFloat(resources, it)
        } ?: float
    } else {
        def
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Resources.getSupportFloat(
    @DimenRes dimen: Int
): Float = ResourcesCompat.getFloat(this, dimen)

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Fragment?.getSupportDrawable(
    @DrawableRes resId: Int
): Drawable? = this?.context?.getSupportDrawable(resId)

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context?.getSupportDrawable(
    @DrawableRes resId: Int
): Drawable? = this?.let { AppCompatResources.getDrawable(it, resId) }

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@SuppressLint("MissingPermission")
fun Context.isNetworkAvailable(): Boolean {
    return NetworkUtils.isNetworkConnected(this)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context?.inAcceptableState(): Boolean {
    // The smart cast selects the Activity? overload, which also checks destroyed and finishing;
    // any other non-null context counts as usable.
    return if (this is Activity) {
        this.inAcceptableState()
    } else {
        this != null
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Fragment?.inAcceptableState(): Boolean {
    // Short-circuits so a null fragment never reaches the member reads; the host activity must
    // pass its own check, and the fragment must be added and not being removed.
    return this != null && this.activity.inAcceptableState() && this.isRemoving.not() && this.isAdded
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Activity?.inAcceptableState(): Boolean {
    return this != null && this.isDestroyed.not() && this.isFinishing.not()
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context?.loadWebsite(url: String?) {
    if (url != null && this != null) {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        if (url.startsWith("http")) url
                        else "https://$url"
                    )
                )
            )
        } catch (ex: Exception) {
            DLog.error("ContextUtil", "Can not load website. Url seems to be invalid: $url")
        }
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Window?.applyFullscreenFlags() {
    this?.apply {
        // ORs the three flags into the current value, so visibility flags that are already set
        // stay in place; removeFullscreenFlags clears exactly these three.
        decorView.systemUiVisibility = (decorView.systemUiVisibility
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
}

fun Window?.applyImmersiveFullscreenFlags() {
    this?.apply {
        // Assigns the value outright, dropping any visibility flags set earlier; the LAYOUT_ flags
        // let content lay out behind the system bars while they are hidden.
        decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Window?.removeFullscreenFlags() {
    this?.apply {
        // Clears only these three bits and keeps the rest, so the LAYOUT_ flags set by
        // applyImmersiveFullscreenFlags stay in place.
        decorView.systemUiVisibility = (decorView.systemUiVisibility
                and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv()
                and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
                and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY.inv())
    }
}

/**
 * Returns the theme's borderless selectable item background.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context.getSelectableBackgroundBorderless(): Drawable? {
    return ContextCompat.getDrawable(this, getSelectableBackgroundBorderlessRes())
}

/**
 * Returns the resource id of the theme's borderless selectable item background.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context.getSelectableBackgroundBorderlessRes(): Int {
    val outValue = TypedValue()
    theme.resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true)
    // resourceId is the resource the attribute finally points to after resolveRefs has followed
    // any references.
    return outValue.resourceId
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context.getSupportColor(@ColorRes res: Int) = ContextCompat.getColor(this, res)

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context.dpToPixel(dp: Int): Int {
    val metrics = this.resources.displayMetrics
    // densityDpi divided by DENSITY_DEFAULT (160) gives the scale, and the product is truncated,
    // not rounded. Example: at 420 dpi, 3 dp gives 3 × 2.625 = 7.875, which is returned as 7.
    return (dp.toFloat() * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context.copyToClipboard(text: String): Boolean {
    return (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).let {
        // The clip label is the fixed string "url" whatever the text is; the inner return exits
        // the function, so the result is true whenever setPrimaryClip does not throw.
        it.setPrimaryClip(ClipData.newPlainText("url", text))
        return true
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun View.hideKeyboard() {
    with(context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager) {
        // Using the root view's window token lets any view in the window close the keyboard; flags
        // 0 sets no special hide conditions.
        this.hideSoftInputFromWindow(rootView.windowToken, 0)
    }
}
