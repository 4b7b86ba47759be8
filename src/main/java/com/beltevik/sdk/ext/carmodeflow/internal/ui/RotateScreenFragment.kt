/*
 * Shows a prompt to rotate the device, driven by orientation values from the shared
 * OrientationViewModel. Value 1 closes the screen once the activity is landscape, and other values
 * set the prompt text. Back presses are intercepted. When the screen was opened from the 360
 * capture destination, the flow exit is handled. From anywhere else it pops itself and its opener.
 * It also listens for the new-session dialog through the root and process view models, all three
 * of which are activity-scoped.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RestrictTo
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.damagetags.handleExit
import com.beltevik.sdk.ext.carmodeflow.damagetags.listenForNewSessionDialog
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.OrientationViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeFragmentRotateScreenBinding
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.ui.applyDarkEdgeSystemUi
import com.beltevik.sdk.ext.ui.isLandscape
import com.beltevik.sdk.ext.utils.ScreenLog
import proguard.KeepName

@KeepName
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class RotateScreenFragment : Fragment(R.layout.carmode_fragment_rotate_screen) {

    private val rootViewModel: CarModeFlowViewModel by activityViewModels {
        SessionViewModelFactory(this, requireActivity().intent)
    }

    private val rotateViewModel: ProcessViewModel by activityViewModels {
        // The process view model's factory is built from rootViewModel, so both share the
        // activity's session view model.
        ProcessViewModelFactory(this, rootViewModel)
    }
    private val overlayViewModel: OrientationViewModel by activityViewModels()
    private val binding: CarmodeFragmentRotateScreenBinding by viewBinding(CarmodeFragmentRotateScreenBinding::bind)
    private val args: RotateScreenFragmentArgs by navArgs()

    private fun navigateBack() {
        // args.source carries the destination id of the screen that opened this one.
        if (args.source == R.id.dest_capture_360_fragment) {
            handleExit(rootViewModel)
        } else {
            // Orientation observers are dropped before the two pops below.
            overlayViewModel.removeObservers()
            // Leave this screen and the one that opened it
            findNavController().popBackStack()
            // If no entry is left under the opener, NavController.popBackStack returns false
            // instead of throwing.
            findNavController().popBackStack()
        }

    }

    override fun onResume() {
        super.onResume()
        requireActivity().applyDarkEdgeSystemUi()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ScreenLog.onScreenEvent("rot")
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner, so the observer stops when this view is destroyed.
        overlayViewModel.orientation.observe(viewLifecycleOwner) {
            when (it) {
                1 -> {
                    // For value 1 the screen pops only once the activity reports landscape;
                    // otherwise the current text stays.
                    if (requireActivity().isLandscape()) {
                        findNavController().popBackStack()
                    }
                }
                // Value 3 selects the landscape-left text, and every value other than 1 and 3 uses
                // the general landscape text.
                3 -> {
                    binding.carModeRotateOverlayText.setText(R.string.fyu_switch_landscape_left)
                }
                else -> {
                    binding.carModeRotateOverlayText.setText(R.string.fyu_switch_landscape)
                }
            }
        }
        // Enabled from the start and tied to the view lifecycle, so while this view exists it
        // replaces the default back behavior.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(/*enabled=*/true) {
            override fun handleOnBackPressed() = navigateBack()
        })
        listenForNewSessionDialog(rootViewModel, rotateViewModel)
    }
}
