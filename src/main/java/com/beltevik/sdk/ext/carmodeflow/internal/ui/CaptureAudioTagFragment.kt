package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.Manifest
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.annotation.RestrictTo
import androidx.fragment.app.activityViewModels
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.bindToolbarGuide
import proguard.KeepName

/**
 * The fragment which is used to capture audio tag.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
class CaptureAudioTagFragment : com.beltevik.sdk.ext.taggingcapture.ui.CaptureAudioTagFragment() {

    // Shared with the other destinations through the activity's view model store.
    private val viewModel by activityViewModels<CarModeFlowViewModel> {
        // The factory only runs if the activity's store has no CarModeFlowViewModel yet. It builds
        // one from the activity's launch intent.
        SessionViewModelFactory(this, requireActivity().intent)
    }

    /**
     * The intelligent damage flow keeps the base class's permission set. Any other flow narrows it
     * to the microphone alone.
     */
    override fun getRecordingPermissions() = if (viewModel.isIntelligentDamageFlow) {
        super.getRecordingPermissions()
    } else {
        // Outside the intelligent damage flow only the microphone is requested.
        arrayOf(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * The base class handles the key only when volume-button capture is enabled. Otherwise null is
     * returned without consulting it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?) =
        if (viewModel.isVolumeButtonCapture) super.onKeyDown(keyCode, event) else null

    /**
     * Binds the toolbar guide once the view is created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The toolbar guide is bound after the base view setup.
        super.onViewCreated(view, savedInstanceState)

        viewModel.bindToolbarGuide(
            toolbar = toolbar
        )
    }
}
