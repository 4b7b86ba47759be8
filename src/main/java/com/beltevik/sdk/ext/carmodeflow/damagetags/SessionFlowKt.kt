/*
 * Shared helpers for the car-mode flow screens: ending the activity, handling exit, showing the
 * capture guide, arranging pager pages, checking Wi-Fi and classifying storage. On exit,
 * handleExit finishes or navigates up when the session is saved, deletes an empty session and
 * cancels, or otherwise opens an alert dialog under NEW_SESSION_DIALOG_KEY.
 * listenForNewSessionDialog must already be registered on the fragment for the dialog's result to
 * act. On confirm, it stops processing, may delete the session and relaunches
 * CarSessionNavActivity. showGuide records each mode it shows in viewModel.activeSessionIds, which
 * later calls read.
 */
package com.beltevik.sdk.ext.carmodeflow.damagetags

import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.cleanUpUnfinishedSessions
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import androidx.annotation.RestrictTo
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.beltevik.sdk.camerax.camera.ImageAspect
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.ext.utils.dpToPixel
import com.beltevik.sdk.ext.carmodeflow.CarSessionGuideActivity
import com.beltevik.sdk.ext.carmodeflow.CarSessionNavActivity
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.model.CameraMode
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.sessionshare.session.deleteSessionFolder
import com.beltevik.sdk.ext.taggingcapture.ActionToAlertDialogFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateRequiringKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import java.io.File
import kotlin.io.startsWith as fileStartsWith

/**
 * The same key is used when opening the dialog in handleExit and when listening in
 * listenForNewSessionDialog, so the two must match.
 */
private const val NEW_SESSION_DIALOG_KEY = "newSessionDialog"

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun Fragment.finishWithResult(viewModel: CarModeFlowViewModel) {
    requireActivity().run {
        setResult(Activity.RESULT_OK, viewModel.buildResultIntent(validate = true))
        finish()
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun Fragment.finishWithResultCode(viewModel: CarModeFlowViewModel, resultCode: Int) {
    requireActivity().run {
        // Unlike finishWithResult, the intent is built without validation, so a cancel can return
        // whatever state the session has.
        setResult(resultCode, viewModel.buildResultIntent(validate = false))
        finish()
    }
}

internal fun Fragment.listenForNewSessionDialog(
    viewModel: CarModeFlowViewModel,
    procViewModel: ProcessViewModel
) {
    val onCancel: ((String) -> Unit)? = null
    setFragmentResultListener(NEW_SESSION_DIALOG_KEY) { key, bundle ->
        launchIfViewCreated {
            // Short pause before handling the dialog result
            delay(50)
            // A bundle without "result" reads as Int.MIN_VALUE, which matches neither branch, so
            // it is ignored.
            when (bundle.getInt("result", Int.MIN_VALUE)) {
                Activity.RESULT_OK -> {
                    // Processing is cancelled and cleared before the session folder may be deleted
                    // below.
                    procViewModel.currentItem?.cancel()
                    procViewModel.currentItem = null
                    launchIfViewCreated(Dispatchers.IO) {
                        with(viewModel) {
                            DLog.e(
                                "Fragment",
                                "User chose to restart the session capture. '${session.getSessionName()}'"
                            )

                            // Delete session if needed
                            val session = session
                            // When isDeleteOnCancel is false, the old session folder stays on disk
                            // and only the activity restarts.
                            if (isDeleteOnCancel) {
                                session.deleteSessionFolder()
                                baseDirectory.cleanUpUnfinishedSessions()
                            }

                            // Start CarSessionNavActivity once again
                            val intent = Intent(
                                this@listenForNewSessionDialog.context,
                                CarSessionNavActivity::class.java
                            ).apply {
                                // fillIn copies the current intent's unset fields, such as action,
                                // data and extras, so the restarted flow gets the same inputs; the
                                // explicit component is kept.
                                fillIn(requireActivity().intent, Intent.FILL_IN_DATA)
                                // The new activity's result goes to whoever started this one, so
                                // the caller still gets a result after the finish below.
                                addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                            }
                            requireActivity().startActivity(intent)
                            requireActivity().finish()
                        }
                    }
                }
                Activity.RESULT_CANCELED -> {
                    onCancel?.invoke(key)
                }
            }
        }
    }
}

internal fun Fragment.handleExit(viewModel: CarModeFlowViewModel, inPreview: Boolean = false) {
    // If the session is already saved, just navigate up; from the flow's first screen the flow
    // ends with the session.
    if (viewModel.isSessionSaved && (!inPreview || viewModel.isSessionReady)) {
        // No previous back-stack entry means this is the flow's first screen, so the activity ends
        // with a validated result instead of navigating up.
        if (findNavController().previousBackStackEntry == null) finishWithResult(viewModel) else findNavController().navigateUp()
        return
    }

    // Cancel the session without asking in case it's empty.
    if (viewModel.session.isEmpty) {
        DLog.e("Fragment", "User chose to cancel session capture (empty). '${viewModel.session.getSessionName()}'")
        // Deletion runs on the IO dispatcher, then the activity ends with RESULT_CANCELED and no
        // dialog is shown.
        launchIfViewCreated(Dispatchers.IO) {
            viewModel.session.deleteSessionFolder()
            finishWithResultCode(viewModel, Activity.RESULT_CANCELED)
        }
        return
    }

    val title = R.string.fyu_dialog_start_new_session
    val message = if (viewModel.requiresStaticShot) R.string.fyu_dialog_loosing_photo_progress
    else R.string.fyu_dialog_loosing_progress
    // The dialog returns its choice under NEW_SESSION_DIALOG_KEY, which listenForNewSessionDialog
    // handles.
    findNavController().navigateRequiringKey(
        ActionToAlertDialogFragmentDirections.actionToAlertDialogFragment(
            NEW_SESSION_DIALOG_KEY, title, message,
            R.string.fyu_delete, R.string.fyu_cancel
        )
    )
}

internal fun Fragment.showGuide(
    viewModel: CarModeFlowViewModel,
    onlyIfNotShown: Boolean = false,
    showAlways: Boolean = false,
    allowSkipping: Boolean? = false,
    overrideMode: CameraMode? = null
): Boolean {
    // Quick exit if no guide must be shown
    if (!viewModel.isFyuseGuideEnabled) return false
    val mode = overrideMode ?: viewModel.currentMode
    val showGuideOnlyOnce = viewModel.isGuideOnlyOnce
    val isDamage = viewModel.activeSessionIds.contains(mode.key)
    if (!showAlways
        && ((onlyIfNotShown && isDamage)
                || (showGuideOnlyOnce && CarSessionGuideActivity.isGuideAlreadyShown(
            requireContext(), mode.key, isDamage
        )))
    ) return false
    // Navigate to the Guide Activity
    Intent(requireContext(), CarSessionGuideActivity::class.java).apply {
        // Skipping is offered only when allowSkipping is true and the view model's guide-only-once
        // setting is on; false or null always sends false.
        putExtra("EXTRA_SHOW_FYUSE_GUIDE_ONLY_ONCE", when (allowSkipping) {
            true -> showGuideOnlyOnce
            false, null -> false
        })
        putExtra("EXTRA_GUIDE_TYPE", mode.key)
        // The guide's result arrives in this fragment's onActivityResult under request code 4429.
        startActivityForResult(this, 4429)
    }
    viewModel.activeSessionIds.add(mode.key)
    return true
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun ViewPager2.applyPageTransformer() {
    // The block runs 250 ms later on the view's queue, so height is read then and not at call
    // time.
    postDelayed({
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The margin is screen height in pixels minus the 16:9 page extent from the pager
            // height, minus keyline_2; for example, 1000 − 800 − 16 gives 184.
            val margin = (context.dpToPixel(context.resources.configuration.screenHeightDp) - height * ImageAspect.ASPECT_16x9.aspect -
                context.resources.getDimensionPixelOffset(R.dimen.keyline_2)).toInt()
            setPageTransformer { page, position ->
                val translation = -position * margin
                if (orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
                    // In right-to-left layouts page positions run against the x axis, so the shift
                    // is negated.
                    page.translationX = if (ViewCompat.getLayoutDirection(this) == ViewCompat
                            .LAYOUT_DIRECTION_RTL
                    ) -translation else translation
                } else {
                    page.translationY = translation
                }
            }
        } else {
            // In portrait, the shift per position is the fixed keyline_5 offset.
            setPageTransformer { page, position ->
                val translation = -position * context.resources
                    .getDimensionPixelOffset(R.dimen.keyline_5)
                if (orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
                    page.translationX = if (ViewCompat.getLayoutDirection(this) == ViewCompat
                            .LAYOUT_DIRECTION_RTL
                    ) -translation else translation
                } else {
                    page.translationY = translation
                }
            }
        }
    }, 250)
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun ViewPager2.replaceItemDecoration(itemDecoration: RecyclerView.ItemDecoration) {
    // Only a single existing decoration is replaced; with two or more, none are removed and the
    // new one is added.
    if (itemDecorationCount == 1) removeItemDecorationAt(0)
    addItemDecoration(itemDecoration)
}

/**
 * @return true if any of the available networks is WiFi.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun ConnectivityManager.hasWifiNetwork(): Boolean {
    // Networks with null capabilities count as not Wi-Fi, and one Wi-Fi network is enough to
    // return true.
    return allNetworks
        .map { getNetworkCapabilities(it) }
        .count { it?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false } > 0
}

/**
 * A null file, or any exception while reading storage paths, gives false.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun File?.isOnSharedExternalStorage(): Boolean = this != null && try {
    // True only for shared external storage outside of the app's own external files folder
    (startsWith(Environment.getExternalStorageDirectory()) && !startsWith(FyuseSDK.getContext().getExternalFilesDir(null)))
} catch (ex: Exception) {
    DLog.e("CarSession", "Couldn't identify external storage")
    false
}

private fun File?.startsWith(other: File?): Boolean {
    // getExternalFilesDir can return null, so the own-folder check is false and a file under the
    // external root then counts as shared.
    if (this === null || other == null) return false
    // kotlin.io's File.startsWith compares whole path segments, so /a/bc does not start with /a/b.
    return fileStartsWith(other)
}
