package com.beltevik.sdk.ext.ui

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.view.View
import androidx.annotation.RestrictTo
import androidx.appcompat.view.ContextThemeWrapper
import com.beltevik.sdk.ext.utils.getSupportColor
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.removeFullscreenFlags

/**
 * Applies the appropriate edge-to-edge/dark system UI background colors
 * to status bar and navigation bar.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Activity?.applyDarkEdgeSystemUi(view: View? = null) {
    if (this == null) return
    this.removeFullscreenFlags()
    this.applyDarkSystemUi(
        view,
        additionalFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    )
    // Runs after applyDarkSystemUi and overwrites the themed bar colors it set, so swapping the
    // order would leave those themed colors.
    window.statusBarColor = getSupportColor(R.color.dark_immersive_bars)
    window.navigationBarColor = getSupportColor(R.color.dark_nav_bar)
    // The divider color matches the navigation bar, and its setter exists from API 28.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        window.navigationBarDividerColor = getSupportColor(R.color.dark_nav_bar)
}

/**
 * Applies the appropriate dark system UI flags
 * to status bar and navigation bar.
 * If you also want to apply background colors to these, you should use the [applyEdgeSystemUi] instead.
 *
 * If [view] is null, [Activity.getWindow] is used to get [Window.getDecorView] instead.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Activity?.applyDarkSystemUi(view: View? = null, additionalFlags: Int = 0) {
    // With a null activity nothing is applied, because the computed flags are only written inside
    // the non-null branch.
    var newFlags = additionalFlags
    if (this != null) {
        // Starts from the target view's current flags so unrelated bits survive, and clears only
        // the light status bar bit.
        newFlags = (if (view != null) view.systemUiVisibility
        else window.decorView.systemUiVisibility) and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        // The light navigation bar flag exists from API 26, so it is cleared only there.
        if (Build.VERSION.SDK_INT >= 26) newFlags = newFlags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv() // remove flag
        // Extra flags are merged after the light bits are cleared, so a caller passing a light
        // flag sets it again.
        newFlags = newFlags or additionalFlags
        view?.systemUiVisibility = newFlags
        if (view == null) window.decorView.systemUiVisibility = newFlags

        // Colors resolve from the dark style whatever theme the activity itself uses.
        val themeContext = ContextThemeWrapper(this, R.style.FyuTheme_Dark)
        window.statusBarColor = themeContext.getThemeColor(R.attr.colorSurface)
        window.navigationBarColor = themeContext.getThemeColor(android.R.attr.colorBackground)
        if (Build.VERSION.SDK_INT >= 28)
            window.navigationBarDividerColor = themeContext.getThemeColor(android.R.attr.colorControlHighlight)
    }
}

/**
 * Applies the appropriate system UI background colors
 * to status bar and navigation bar, depending on the night mode.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Activity?.applyEdgeSystemUi(view: View? = null) {
    if (this == null) return
    // Any mode other than night-yes, including undefined, gets the light variant.
    if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
        applyLightEdgeSystemUi(view)
    } else {
        applyDarkEdgeSystemUi(view)
    }
}

/**
 * Applies the appropriate edge-to-edge/light system UI background colors
 * to status bar and navigation bar.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Activity?.applyLightEdgeSystemUi(view: View? = null) {
    if (this == null) return
    this.removeFullscreenFlags()

    this.applyLightSystemUi(
        view,
        additionalFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    )
    window.statusBarColor = getSupportColor(R.color.immersive_bars)
    window.navigationBarColor = getSupportColor(R.color.nav_bar)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        window.navigationBarDividerColor = getSupportColor(R.color.nav_bar)
}

/**
 * Applies the appropriate light system UI flags and colors
 * to status bar and navigation bar.
 *
 * If [view] is null, [Activity.getWindow] is used to get [Window.getDecorView] instead.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Activity?.applyLightSystemUi(view: View? = null, additionalFlags: Int = 0) {
    var newFlags = additionalFlags
    if (this != null) {
        newFlags = (if (view != null) view.systemUiVisibility
        else window.decorView.systemUiVisibility) or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        newFlags = newFlags or additionalFlags
        if (Build.VERSION.SDK_INT >= 26) newFlags = newFlags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        view?.systemUiVisibility = newFlags
        if (view == null) window.decorView.systemUiVisibility = newFlags

        val themeContext = ContextThemeWrapper(this, R.style.FyuTheme_Light)
        window.statusBarColor = themeContext.getThemeColor(R.attr.colorSurface)
        window.navigationBarColor = themeContext.getThemeColor(android.R.attr.colorBackground)
        if (Build.VERSION.SDK_INT >= 28)
            window.navigationBarDividerColor = themeContext.getThemeColor(android.R.attr.colorControlHighlight)
    }
}

/**
 * A null activity and a square or undefined orientation both report false.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Activity?.isLandscape(): Boolean =
    this != null && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
