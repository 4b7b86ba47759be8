package com.beltevik.sdk.ext.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.annotation.IdRes
import androidx.annotation.RestrictTo
import kotlin.LazyThreadSafetyMode

/**
 * A delay used for apply fullscreen flags.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
private const val APPLY_FULLSCREEN_FLAG_DELAY = 100L

/**
 * Applies fullscreen flags into a window handled by this [Activity].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Activity?.applyFullscreenFlags() {
    if (this == null || window == null) return
    // This window is the one the delayed Runnable acts on.
    val window = window
    // The decor view's tag holds the pending reapply Runnable. Cancelling it first keeps at most
    // one reapply pending. Any other tag on the decor view is overwritten.
    val runnable = window.decorView.tag as? Runnable
    if (runnable != null) {
        window.decorView.removeCallbacks(runnable)
    }
    window.applyFullscreenFlags()
    // The flags are applied now and again once after APPLY_FULLSCREEN_FLAG_DELAY ms.
    val newRunnable = Runnable {
        window.applyFullscreenFlags()
    }
    window.decorView.tag = newRunnable
    window.decorView.postDelayed(newRunnable, APPLY_FULLSCREEN_FLAG_DELAY)
}

/**
 * Applies immersive fullscreen flags into a window handled by this [Activity].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Activity?.applyImmersiveFullscreenFlags() {
    if (this == null || window == null) return
    val window = window
    // This shares the decor view tag with applyFullscreenFlags, so each call cancels whichever
    // reapply is pending.
    val runnable = window.decorView.tag as? Runnable
    if (runnable != null) {
        window.decorView.removeCallbacks(runnable)
    }
    window.applyImmersiveFullscreenFlags()
    val newRunnable = Runnable {
        window.applyImmersiveFullscreenFlags()
    }
    window.decorView.tag = newRunnable
    window.decorView.postDelayed(newRunnable, APPLY_FULLSCREEN_FLAG_DELAY)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Activity?.clearKeepScreenOn() {
    if (this == null) return
    window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}

/**
 * Hides the on-screen keyboard if it's showing.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Activity?.hideKeyboard() {
    if (this == null) return
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    //Find the currently focused view, so we can grab the correct window token from it.
    val view = currentFocus ?: View(this)
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Activity?.keepScreenOn() {
    if (this == null) return
    window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}

/**
 * Returns a lazy which gets initialized with the view with the given [idRes].
 *
 * @param idRes the ID of the view to lazily get/init.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun <T : View?> Activity.lazyFind(@IdRes idRes: Int): Lazy<T?> {
    // LazyThreadSafetyMode.NONE means access must stay on one thread. The value is null if no view
    // has idRes.
    return unsafeLazy { findViewById<T>(idRes) }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun <T : View?> Activity.lazyFind(@IdRes idRes: Int, apply: (T) -> Unit): Lazy<T?> {
    // apply runs once, on first access, with whatever findViewById returned.
    return unsafeLazy { findViewById<T>(idRes).also { apply(it) } }
}

/**
 * Locks the current screen orientation.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@SuppressLint("SourceLockedOrientationActivity")
fun Activity?.lockScreenOrientation(orientation: Int = ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
    if (this == null) return
    // The default SCREEN_ORIENTATION_LOCKED keeps whichever orientation is current.
    requestedOrientation = orientation
}

/**
 * Removes apply fullscreen flags as they applied to the window handled by this [Activity].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Activity?.removeFullscreenFlags() {
    if (this == null || window == null) return
    val window = window
    // A pending reapply is cancelled, so it cannot restore the flags after they are removed.
    val runnable = window.decorView.tag as? Runnable
    if (runnable != null) {
        window.decorView.removeCallbacks(runnable)
    }
    window.removeFullscreenFlags()
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Activity?.unlockScreenOrientation() {
    if (this == null) return
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)
