package com.beltevik.sdk.ext.ui

import android.content.Context
import android.util.TypedValue
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.RestrictTo
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.core.widget.TextViewCompat

/**
 * Applies the applicable text appearance with the text appearance resource attribute.
 *
 * @param attrRes An attribute that can resolve to a reference to a text appearance ID or an actual text appearance style anchor ID.
 * @param textAppearance Optional exact text appearance ID used if [attrRes] is not resolvable.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun TextView.applyTextAppearance(@AttrRes attrRes: Int, @StyleRes textAppearance: Int = 0) {
    val v = TypedValue()
    var style = textAppearance
    // With reference resolution on, resourceId is set when the attribute points to a style, and
    // otherwise data holds the value itself. An unresolved attribute keeps the fallback.
    if (context.theme.resolveAttribute(attrRes, v, true)) {
        style = if (v.resourceId != 0) v.resourceId else v.data
    }
    // When the attribute is unresolved and no fallback is given, style is 0.
    TextViewCompat.setTextAppearance(this, style)
}

/**
 * Gets a localized string which indicates that the text is ellipsized or overflowing.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context.getEllipsizedString(@StringRes text: Int): String {
    // The ellipsized resource is a format string that takes the resolved text as its argument.
    return getString(R.string.fyu_ellipsized, getString(text))
}

/**
 * `headline6` text appearance for views.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun TextView.headline6() {
    // Falls back to the library style when the theme lacks the attribute.
    applyTextAppearance(R.attr.textAppearanceHeadline6, R.style.TextAppearance_FyuTheme_Headline6)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context.keyLine0(): Int {
    // Pixel sizes are rounded, and a non-zero dimension yields at least one pixel, as in every
    // keyline getter below.
    return resources.getDimensionPixelSize(R.dimen.keyline_0)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context.keyLine1(): Int {
    return resources.getDimensionPixelSize(R.dimen.keyline_1)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context.keyLine2(): Int {
    return resources.getDimensionPixelSize(R.dimen.keyline_2)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context.keyLine3(): Int {
    return resources.getDimensionPixelSize(R.dimen.keyline_3)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context.keyLine4(): Int {
    return resources.getDimensionPixelSize(R.dimen.keyline_4)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context.keyLine5(): Int {
    return resources.getDimensionPixelSize(R.dimen.keyline_5)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context.keyLine6(): Int {
    return resources.getDimensionPixelSize(R.dimen.keyline_6)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context.keyLine7(): Int {
    return resources.getDimensionPixelSize(R.dimen.keyline_7)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Context.keyLine8(): Int {
    return resources.getDimensionPixelSize(R.dimen.keyline_8)
}
