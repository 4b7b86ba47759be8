package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.Manifest
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.annotation.RestrictTo
import androidx.fragment.app.activityViewModels
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.ext.carmodeflow.damagetags.addInfoItem
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.bindToolbarGuide
import com.beltevik.sdk.ext.sessionshare.tags.readDescription
import proguard.KeepName

/**
 * The fragment which is used to capture photo tag.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
class CapturePhotoTagFragment :
    com.beltevik.sdk.ext.taggingcapture.ui.CapturePhotoTagFragment() {

    companion object {
        const val TAG = "CAPTURE_TAG_PHOTO"
    }

    // Shared with the other destinations through the activity's view model store.
    private val viewModel by activityViewModels<CarModeFlowViewModel> {
        SessionViewModelFactory(this, requireActivity().intent)
    }

    override fun getPreferredCameras() = viewModel.preferredCameras

    /**
     * Outside the intelligent damage flow only the camera is requested.
     */
    override fun getRequiredPermissions(): Array<String> = if (viewModel.isIntelligentDamageFlow) {
        super.getRequiredPermissions()
    } else {
        arrayOf(Manifest.permission.CAMERA)
    }

    override fun isOverheatWarningEnabled() = viewModel.isOverheatWarnings

    override fun onKeyDown(keyCode: Int, event: KeyEvent?) =
        if (viewModel.isVolumeButtonCapture) super.onKeyDown(keyCode, event) else null

    override fun getImageResolution(): ImageResolution = viewModel.photoResolution

    override fun applyTargetResolution() {
        // Unlike the fyuse and video capture, this uses the fallback resolution and never touches
        // low-light mode.
        cameraControl().captureResolution = viewModel.fallbackResolution
    }

    /**
     * Adds the tag description to the toolbar, if there is one, and binds the toolbar guide.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null or empty description is treated as no description.
        val description = tagWithData.readDescription

        // The info item is added only for a non-empty description.
        if (!description.isNullOrEmpty()) {
            toolbar.addInfoItem(
                lifecycle = lifecycle,
                text = description
            )
        }

        // The guide is shown exactly when no info item was added. A description and the guide are
        // therefore never both missing from the toolbar.
        viewModel.bindToolbarGuide(
            toolbar = toolbar,
            addMenuItem = description.isNullOrEmpty()
        )
    }
}
