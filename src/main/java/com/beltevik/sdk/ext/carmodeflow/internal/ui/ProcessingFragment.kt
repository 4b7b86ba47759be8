/*
 * Shows the main capture's preview card and a progress spinner while the activity-scoped
 * ProcessViewModel's current item is processed, then moves on to the preview screen. It gets its
 * data from view models shared across the activity, so the session and the running item survive
 * this fragment being recreated. Back presses are swallowed and the screen is kept on while the
 * item runs. A processor listener then moves to the preview on completion, or frees the back
 * button and the screen on error. If no item exists, it navigates to the preview at once.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.view.View
import androidx.annotation.RestrictTo
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.damagetags.PreviewProvider
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeFragmentProcessingBinding
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.ui.applyCardLook
import com.beltevik.sdk.ext.ui.applyLightEdgeSystemUi
import com.beltevik.sdk.ext.ui.isLandscape
import com.beltevik.sdk.ext.utils.ScreenLog
import com.beltevik.sdk.ext.utils.clearKeepScreenOn
import com.beltevik.sdk.ext.utils.keepScreenOn
import com.beltevik.sdk.ext.utils.setTextResetCompound
import com.beltevik.sdk.ext.utils.visible
import com.beltevik.sdk.processor.ProcessError
import com.beltevik.sdk.processor.ProcessItem
import com.beltevik.sdk.processor.ProcessorListener
import com.beltevik.sdk.viewer.internal.view.AspectRatioSizeListener
import proguard.KeepName

@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
internal class ProcessingFragment : Fragment(R.layout.carmode_fragment_processing) {

    /**
     * Scoped to the activity, so every fragment of the flow reads the same session built from the
     * launching intent.
     */
    private val carModeViewModel: CarModeFlowViewModel by activityViewModels {
        SessionViewModelFactory(this, requireActivity().intent)
    }

    /**
     * The factory takes carModeViewModel, so resolving this model first resolves the session model
     * too.
     */
    private val processViewModel: ProcessViewModel by activityViewModels (
        factoryProducer = { ProcessViewModelFactory(this,carModeViewModel) }
    )

    private val binding by viewBinding(CarmodeFragmentProcessingBinding::bind)


    private val isLandscapeActivity: Boolean
        get() = requireActivity().isLandscape()

    /**
     * Keep-screen-on is cleared on every pause and only re-applied in onResume, and only when an
     * item exists.
     */
    override fun onPause() {
        super.onPause()
        requireActivity().clearKeepScreenOn()
    }

    override fun onResume() {
        super.onResume()
        requireActivity().applyLightEdgeSystemUi()
        if (processViewModel.currentItem != null) {
            requireActivity().keepScreenOn()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ScreenLog.onScreenEvent("proc")
        super.onViewCreated(view, savedInstanceState)

        // Registered with viewLifecycleOwner, so the callback is dropped when the view is
        // destroyed; its empty handler consumes every back press while enabled.
        val backPressHandler = BackPressHandler(enabled = true)
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            backPressHandler
        )

        launchIfViewCreated {
            binding.carModeFyuseMainPreview.carModeFyuseMainPreview.apply {
                setAspectRatioController(AspectRatioSizeListener)
                // Landscape shows the plain thumbnail and portrait the rectified preview; either
                // is null when the session has no main capture file.
                setThumbnail(
                    if (isLandscapeActivity) {
                        carModeViewModel.session.getMainCaptureFile()?.let {
                            PreviewProvider.loadThumbnail(it)
                        }
                    } else {
                        carModeViewModel.session.getMainCaptureFile()?.let {
                            PreviewProvider.loadRectifiedPreview(it)
                        }
                    }
                )
                setEnableMeshAnimation(false)
                applyCardLook()
                visible()
            }
        }

        binding.carModeProgress.carModeProgress.visible()

        // The elvis branch runs only when currentItem is null, skipping processing and going
        // straight to the preview.
        processViewModel.currentItem?.let {
            binding.carModeMessage.carModeMessage.setTextResetCompound(R.string.fyu_processing_fyuse)
            requireActivity().keepScreenOn()
            // Each callback defers its UI work through launchIfViewCreated instead of touching
            // views directly.
            it.setListener(object : ProcessorListener {
                override fun onError(item: ProcessItem?, error: ProcessError?) {
                    launchIfViewCreated {
                        // Turning the handler off lets back presses reach other handlers again, so
                        // the user can leave after a failure; the fragment itself stays on screen.
                        backPressHandler.isEnabled = false
                        requireActivity().clearKeepScreenOn()
                    }
                }

                override fun onProcessComplete(item: ProcessItem?) {
                    launchIfViewCreated {
                        findNavController().navigateSafely(ProcessingFragmentDirections.toPreview())
                    }
                }

                // Progress values are ignored; the spinner shown above stays unchanged until
                // completion or error.
                override fun onProgress(item: ProcessItem?, progress: Float) {
                }
            })
        } ?:
        findNavController().navigateSafely(ProcessingFragmentDirections.toPreview())
    }
}
