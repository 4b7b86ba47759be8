/*
 * View extensions that add the system window insets to a view's padding or margins. Each one
 * captures the view's current values once, at the time of the call. The listener it installs
 * always adds the insets to those captured values, so repeated dispatches never pile up. Each one
 * then asks for insets at once if the view is attached, or on its next attach otherwise.
 */
package com.beltevik.sdk.ext.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Adds the system window insets on the given sides ([Gravity.START], [Gravity.TOP], [Gravity.END],
 * [Gravity.BOTTOM]) to the view's initial padding, each time insets are dispatched.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
fun View.doOnApplySystemWindowInsets(vararg gravity: Int) {
    // Captured at the time of the call. If this is called again after insets were applied, the
    // captured padding already includes those insets.
    val initial = InitialInsets(paddingLeft, paddingTop, paddingRight, paddingBottom)
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        view.setPadding(
            initial.left + if (Gravity.START in gravity) insets.systemWindowInsetLeft else 0,
            initial.top + if (Gravity.TOP in gravity) insets.systemWindowInsetTop else 0,
            initial.right + if (Gravity.END in gravity) insets.systemWindowInsetRight else 0,
            initial.bottom + if (Gravity.BOTTOM in gravity) insets.systemWindowInsetBottom else 0
        )
        // The insets are returned unchanged, so they are not consumed and child views still
        // receive them.
        insets
    }
    requestApplyInsetsWhenAttached()
}

/**
 * Adds the system window insets on the given sides to the view's initial margins.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
fun View.doOnApplyMarginSystemWindowInsets(vararg gravity: Int) {
    // Delegates to the lambda overload, which captures the margins. Views whose layout params are
    // not margin params are left unchanged.
    doOnApplyMarginSystemWindowInsets { view, insets, initial ->
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.leftMargin = initial.left + if (Gravity.START in gravity) insets.systemWindowInsetLeft else 0
            it.topMargin = initial.top + if (Gravity.TOP in gravity) insets.systemWindowInsetTop else 0
            it.rightMargin = initial.right + if (Gravity.END in gravity) insets.systemWindowInsetRight else 0
            it.bottomMargin = initial.bottom + if (Gravity.BOTTOM in gravity) insets.systemWindowInsetBottom else 0
            // Setting the layout params again requests a layout, so the new margins take effect.
            view.layoutParams = it
        }
    }
}

/**
 * Calls [apply] with the view's initial margins each time window insets are dispatched.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
fun View.doOnApplyMarginSystemWindowInsets(apply: (View, WindowInsetsCompat, InitialMargin) -> Unit) {
    // Missing layout params, or params that are not margin params, count as zero margins.
    val params = layoutParams as? ViewGroup.MarginLayoutParams
    val initial = InitialMargin(
        params?.leftMargin ?: 0, params?.topMargin ?: 0, params?.rightMargin ?: 0, params?.bottomMargin ?: 0
    )
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        apply(view, insets, initial)
        insets
    }
    requestApplyInsetsWhenAttached()
}

private fun View.requestApplyInsetsWhenAttached() {
    // Insets only reach attached views, so an unattached view puts off the request until it is
    // first attached.
    if (isAttachedToWindow) {
        ViewCompat.requestApplyInsets(this)
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The listener removes itself first, so the request happens on the first attach
                // only and not on every later attach.
                v.removeOnAttachStateChangeListener(this)
                ViewCompat.requestApplyInsets(v)
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }
}
