/*
 * Adapts the base fyuse tag capture screen to the car mode flow by reading its settings from a
 * view model shared across the activity. Camera choice, permissions, overheat warnings, volume-key
 * capture, resolutions and low-light exposure all follow that view model, and the title changes
 * when the screen is reached as the damage tag destination.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.Manifest
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.annotation.RestrictTo
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.bindToolbarGuide
import proguard.KeepName

/**
 * The fragment which is used to capture fyuse tag.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
class CaptureFyuseTagFragment :
    com.beltevik.sdk.ext.taggingcapture.ui.CaptureFyuseTagFragment() {

    companion object {
        const val TAG = "CAPTURE_TAG_FYUSE"
    }

    // Shared with the other destinations through the activity's view model store.
    private val viewModel by activityViewModels<CarModeFlowViewModel> {
        // The factory gets this fragment and the activity's launch intent, and requireActivity
        // throws when detached, so the view model is read only while attached.
        SessionViewModelFactory(this, requireActivity().intent)
    }

    override fun getPreferredCameras() = viewModel.preferredCameras

    override fun getRequiredPermissions(): Array<String> = if (viewModel.isIntelligentDamageFlow) {
        super.getRequiredPermissions()
    } else {
        // Outside the intelligent damage flow only the camera permission is requested.
        arrayOf(Manifest.permission.CAMERA)
    }

    override fun isOverheatWarningEnabled() = viewModel.isOverheatWarnings

    /**
     * With volume-button capture off, the base handler is skipped and null is returned.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?) =
        if (viewModel.isVolumeButtonCapture) super.onKeyDown(keyCode, event) else null

    override fun getImageResolution(): ImageResolution = viewModel.photoResolution

    override fun applyTargetResolution() {
        // Capture uses defaultResolution, not the photoResolution returned above, and low-light
        // mode is set only when an exposure control exists.
        cameraControl().captureResolution = viewModel.defaultResolution
        exposureControl()?.enableLowLightMode = viewModel.isLowLightExposure
    }

    override val titleRes: Int
        get() {
            // With no current destination, the base title is used.
            val currentDestination = findNavController().currentDestination
            return if (currentDestination != null && currentDestination.id ==
                R.id.dest_capture_fyuse_damage_tag_fragment
            ) {
                R.string.fyu_fyuse_damage_tag
            } else {
                super.titleRes
            }
        }

    /**
     * Binds the toolbar guide once the view is created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.bindToolbarGuide(
            toolbar = getToolbar()
        )
    }
}
