/*
 * Builds two callback lambdas that bind camera state to the UI. The first maps an OverheatLevel to
 * the record button and preview visibility. The second maps an OverheatingStatus to snackbars and,
 * for Cooling, an alert dialog. Both closures capture their arguments and keep no state between
 * calls, so each call reads the views and fragment as they are at that moment.
 */
package com.beltevik.sdk.ext.taggingcapture.ui2

import android.content.Context
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.ext.taggingcapture.ActionToAlertDialogFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.taggingcapture.camera.OverheatingStatus
import com.beltevik.sdk.ext.taggingcapture.views.CameraViews
import com.beltevik.sdk.ext.taggingcapture.internal.model.OverheatLevel
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateRequiringKey
import com.beltevik.sdk.ext.taggingcapture.ui.BaseCameraFragment
import com.beltevik.sdk.ext.utils.animateGone
import com.beltevik.sdk.ext.utils.animateVisible
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.visible
import com.google.android.material.snackbar.Snackbar

// A mapping of [CameraViews] to the ui state.

/**
 * A handler capable of reacting to a change in [OverheatLevel]
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
fun createButtonStateHandler(
        cameraViews: CameraViews,
        isCameraAction: () -> Boolean
): (OverheatLevel) -> Unit {
    // Each call re-reads the button and re-evaluates isCameraAction, so the result reflects the
    // state when the level changes.
    return {
        // allows safe nullable access to the view.
        val button = try {
            // Any exception from this getter becomes null, and the handler then changes nothing.
            cameraViews.recordButton
        } catch (e: Exception) {
            null
        }
        when {
            // With no else branch, a null button leaves both the button and the preview untouched.
            button != null -> when {
                // None and Warn both allow recording: protection is cleared and enablement comes
                // from isCameraAction, so a false result keeps the button visible but disabled.
                it == OverheatLevel.NoneLevel || it == OverheatLevel.WarnLevel -> {
                    button.`protected` = false
                    button.isEnabled = isCameraAction()
                    button.visible()
                    cameraViews.previewView.animateVisible()
                }
                // Block keeps the button on screen but protected and hides the preview. isEnabled
                // is left as it was.
                it == OverheatLevel.BlockLevel -> {
                    button.`protected` = true
                    button.visible()
                    cameraViews.previewView.animateGone()
                }
                else -> {
                    // Any other level hides the button as well as the preview.
                    button.gone()
                    cameraViews.previewView.animateGone()
                }
            }
        }
    }
}

/**
 * A handler capable of reacting to a change in [OverheatingStatus]
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
fun createWarningStateHandler(fragment: BaseCameraFragment<*>, context: Context): (OverheatingStatus) -> Unit {
    return {
        // Each status shows a snackbar whose Dismiss action has its own DismissClick instance.
        // Only Cooling also opens a dialog.
        when (it) {
            is OverheatingStatus.Ready -> {
                val snackbar = Snackbar
                        .make(fragment.requireView(), R.string.fyu_snackbar_device_camera_off, Snackbar.LENGTH_LONG)
                snackbar.setAction(R.string.fyu_dismiss, DismissClickThree(snackbar))
                snackbar.show()
            }
            is OverheatingStatus.Cooling -> {
                // requireView and findNavController need the fragment attached with a view. The
                // dialog, keyed deviceOverheating, is navigated to before the snackbar is shown.
                fragment.findNavController().navigateRequiringKey(ActionToAlertDialogFragmentDirections.actionToAlertDialogFragment(
                        key = "deviceOverheating",
                        title = R.string.fyu_dialog_device_warming_up_block_title,
                        message = R.string.fyu_dialog_device_warming_up_block,
                        positive = R.string.fyu_continue,
                        -1
                ))
                // LENGTH_INDEFINITE keeps this snackbar on screen until it is dismissed, so the
                // Dismiss action is how the user clears it.
                val snackbar = Snackbar
                        .make(fragment.requireView(), R.string.fyu_snackbar_camera_disabled_until_cooled, Snackbar.LENGTH_INDEFINITE)
                snackbar.setAction(R.string.fyu_dismiss, DismissClickOne(snackbar))
                snackbar.show()
            }
            is OverheatingStatus.Overheated -> {
                val snackbar = Snackbar
                        .make(fragment.requireView(), R.string.fyu_snackbar_device_getting_warm, Snackbar.LENGTH_LONG)
                snackbar.setAction(R.string.fyu_dismiss, DismissClickTwo(snackbar))
                snackbar.show()
            }
        }
    }
}
