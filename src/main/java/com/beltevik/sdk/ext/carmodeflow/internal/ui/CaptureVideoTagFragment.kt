package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.annotation.RestrictTo
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.OrientationViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.bindToolbarGuide
import com.beltevik.sdk.ext.utils.clearKeepScreenOn
import com.beltevik.sdk.ext.utils.lockScreenOrientation
import proguard.KeepName

/**
 * The fragment which is used to capture video tag.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
class CaptureVideoTagFragment :
    com.beltevik.sdk.ext.taggingcapture.ui.CaptureVideoTagFragment() {

    companion object {
        const val TAG = "CAPTURE_TAG_VIDEO"
    }

    // Shared with the other destinations through the activity's view model store.
    private val viewModel by activityViewModels<CarModeFlowViewModel> {
        SessionViewModelFactory(this, requireActivity().intent)
    }

    /**
     * Obtained with the default factory from the activity's store, so other destinations share
     * this instance.
     */
    private val secondaryViewModel by activityViewModels<OrientationViewModel>()

    override fun getPreferredCameras() = viewModel.preferredCameras

    override fun getRequiredPermissions() = if (viewModel.isIntelligentDamageFlow) {
        super.getRequiredPermissions()
    } else {
        // Outside the intelligent damage flow camera and microphone are requested.
        arrayOf(
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO
        )
    }

    override fun isOverheatWarningEnabled() = viewModel.isOverheatWarnings

    override fun onKeyDown(keyCode: Int, event: KeyEvent?) =
        if (viewModel.isVolumeButtonCapture) super.onKeyDown(keyCode, event) else null

    override fun getImageResolution(): ImageResolution = viewModel.photoResolution

    override fun applyTargetResolution() {
        cameraControl().captureResolution = viewModel.defaultResolution
    }

    /**
     * Locks the screen to landscape when the session is restored and all permissions are
     * granted, then binds the toolbar guide.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The landscape lock is applied before the base view setup runs. It happens only for a
        // restored session.
        if (viewModel.isSessionRestored) {
            // This checks the same list getRequiredPermissions returns. Outside the intelligent
            // damage flow, both camera and microphone must already be granted, or the orientation
            // is left unlocked.
            if (getRequiredPermissions().all {
                ContextCompat.checkSelfPermission(requireContext(), it) ==
                    PackageManager.PERMISSION_GRANTED
                }
            ) {
                // Lock the orientation to landscape.
                requireActivity().lockScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            }
        }
        super.onViewCreated(view, savedInstanceState)

        viewModel.bindToolbarGuide(
            toolbar = protectedToolbar
        )
    }

    /**
     * Registers the navigation observers of [OrientationViewModel] for this destination.
     */
    override fun onResume() {
        super.onResume()
        // Observers are registered on every resume and removed on every pause, so at most one
        // registration is active while the fragment is shown. The rotate prompt is forced only
        // while recording, so a device held in landscape stays on this screen.
        secondaryViewModel.observeNavigation(
            viewLifecycleOwner, findNavController(), R.id.dest_capture_video_tag_fragment, isRecording()
        )
    }

    /**
     * Lets the screen turn off again and removes the navigation observers of
     * [OrientationViewModel].
     */
    override fun onPause() {
        super.onPause()

        // On pause the screen may turn off again, and the navigation observers are dropped until
        // the next resume.
        requireActivity().clearKeepScreenOn()
        secondaryViewModel.removeObservers()
    }

    /**
     * Removes the navigation observers before the recording starts.
     */
    override fun startRecording() {
        // The observers are removed before the base class starts recording, so none of them is
        // still registered once recording begins.
        secondaryViewModel.removeObservers()
        super.startRecording()
    }
}
