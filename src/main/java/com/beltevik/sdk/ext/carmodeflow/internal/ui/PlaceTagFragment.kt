/*
 * Adapts the tagging-capture place-tag screen to the car-mode flow. Tags are written to the
 * session's main capture file when the session has one, and to the base class's file otherwise.
 * After the base view setup, the toolbar is bound to the flow's guide.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.view.View
import androidx.annotation.RestrictTo
import androidx.fragment.app.activityViewModels
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.bindToolbarGuide
import proguard.KeepName
import java.io.File

@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
internal class PlaceTagFragment : com.beltevik.sdk.ext.taggingcapture.ui.PlaceTagFragment() {

    /**
     * The view model is scoped to the activity, so fragments of the flow using this factory share
     * one session. The factory is handed the activity's launching intent.
     */
    private val viewModel: CarModeFlowViewModel by activityViewModels {
        SessionViewModelFactory(this, requireActivity().intent)
    }

    /** Tags go on the main capture. */
    override val fyuseFile: File get() = viewModel.session.getMainCaptureFile() ?: super.fyuseFile

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs after super.onViewCreated, so the base has finished its own view setup before
        // the guide is attached.
        viewModel.bindToolbarGuide(toolbar)
    }
}
