package com.beltevik.sdk.ext.taggingcapture.internal.util

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.RestrictTo
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import com.beltevik.sdk.camerax.utils.SnapShot
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.ui.applyCardLook
import com.beltevik.sdk.ext.ui.applyConstraintSet
import com.beltevik.sdk.ext.ui.removeCardLook
import com.beltevik.sdk.ext.utils.applyAutoTransition
import com.beltevik.sdk.ext.utils.safeLaunch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Creates the rotated bitmap of this snapshot on the IO dispatcher.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal suspend fun SnapShot.toRotatedBitmapAsync(cropped: Boolean = false): Bitmap {
    return withContext(Dispatchers.IO) {
        toRotatedBitmap(cropped)
    }
}

/**
 * Runs action only if the mutex is free right now and never waits for it. Returns null when the
 * lock is held, which cannot be told apart from an action that itself returns null.
 */
internal inline fun <T> Mutex.withTryLock(owner: Any? = null, action: () -> T): T? {
    var result: T? = null
    if (tryLock(owner)) {
        try {
            result = action()
        } finally {
            // Unlocks in finally, so an exception thrown by action still releases the lock.
            unlock(owner)
        }
    }
    return result
}

/**
 * Launches a coroutine in the fragment's [viewLifecycleOwner] scope, but only if the fragment's
 * view has been created; returns null otherwise.
 *
 * @param start the right [CoroutineStart] when launching a coroutine in this function
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal fun Fragment.launchIfViewCreated(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit
): Job? = if (view != null) viewLifecycleOwner.lifecycleScope.safeLaunch(
    context = context,
    start = start,
    block = block
) else null

/**
 * Launches a coroutine in the fragment's [viewLifecycleOwner] scope, so it is cancelled with the
 * view; a failure inside is handled by [safeLaunch] instead of crashing.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal fun Fragment.launchSafely(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit
): Job = viewLifecycleOwner.lifecycleScope.safeLaunch(context = context, block = block)

/**
 * This method splits the layout into two different modes.
 * @param fullscreen if true, the view is anchored to the parent's top and bottom.
 * if false, the view is anchored below the toolbar and above [bottomAnchor]
 * @param bottomAnchor choose which view the view's bottom is anchored to.
 * It is only used when @param fullscreen is false.
 * @param hasCardLook if true will add card look using [applyCardLook] in non-fullscreen mode
 * and remove it in fullscreen mode
 * @param listener when passed, gets invoked everytime the constraintSet is applied
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal fun ConstraintLayout.applyLayoutMode(
    view: View,
    fullscreen: Boolean,
    bottomAnchor: Int = R.id.carMode_buttonEnd,
    hasCardLook: Boolean = true,
    listener: ((ConstraintSet.() -> Unit)?) = null
) {
    if (fullscreen) {
        // Set up before the constraints change, so the change is animated.
        applyAutoTransition()
        applyConstraintSet { set -> set.run {
            view.run {
                connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
            // Invoked inside the same set after the anchors are connected, so the caller's
            // constraints are applied in one pass and can override these.
            listener?.invoke(this)
        } }
        if (hasCardLook) {
            view.removeCardLook()
        }
    } else {
        applyAutoTransition()
        applyConstraintSet { set -> set.run {
            view.run {
                connect(id, ConstraintSet.TOP, R.id.carMode_toolbar, ConstraintSet.BOTTOM)
                // bottomAnchor must be a view in this ConstraintLayout. The view's bottom sits on
                // that view's top.
                connect(id, ConstraintSet.BOTTOM, bottomAnchor, ConstraintSet.TOP)
            }
            listener?.invoke(this)
        } }
        if (hasCardLook) {
            view.applyCardLook()
        }
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal fun NavController.navigateSafely(@IdRes resId: Int, args: Bundle? = null) {
    // Any exception from navigate, such as an action not valid from the current destination, is
    // logged and swallowed, so the navigation is simply skipped.
    try {
        navigate(resId, args)
    } catch (ex: Exception) {
        DLog.error("NavController", ex.message)
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal fun NavController.navigateSafely(directions: NavDirections) {
    try {
        navigate(directions.actionId, directions.arguments)
    } catch (ex: Exception) {
        DLog.error("NavController", ex.message)
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal fun NavController.navigateSafely(directions: NavDirections, navOptions: NavOptions?) {
    try {
        navigate(directions.actionId, directions.arguments, navOptions)
    } catch (ex: Exception) {
        DLog.error("NavController", ex.message)
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal fun NavController.navigateSafely(
    directions: NavDirections,
    navigatorExtras: Navigator.Extras
) {
    try {
        // Passes null options so that only the navigator extras apply.
        navigate(directions.actionId, directions.arguments, null, navigatorExtras)
    } catch (ex: Exception) {
        DLog.error("NavController", ex.message)
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@JvmName("navigateSafelyWith")
internal fun navigateSafely(navController: NavController, direction: NavDirections) =
    navController.navigateSafely(direction)

/**
 * requires an argument named `key`
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal fun NavController.navigateRequiringKey(direction: NavDirections) {
    // Fails fast with a RuntimeException when "key" is missing. Unlike navigateSafely, exceptions
    // from navigate are not caught here.
    val key = direction.arguments.getString("key")
    if (key == null) {
        throw RuntimeException("Contract not fulfilled! Requires an argument named `key`")
    }
    return navigate(direction)
}
