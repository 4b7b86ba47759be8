/*
 * Shows the main 360 capture after quality validation has failed, lists the failure messages and
 * offers a retake button and, when allowed, an ignore button. onViewCreated loads the session's
 * main capture file into the viewer and renders the failures passed in the navigation arguments.
 * Ignoring a failed capture either finishes the activity with the recording, navigates onward by
 * flow state, or opens processing. Retaking deletes the main capture off the main thread before
 * navigating back or to capture. All steps read the activity-scoped view model and its session, so
 * they act on the same capture as the rest of the flow.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.RestrictTo
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.analytics.CarModeEvents
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeFragmentQualityFailedPreviewBinding
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeMergeFyusePreviewsBinding
import com.beltevik.sdk.ext.carmodeflow.model.ValidationRule
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.ui.applyCardLook
import com.beltevik.sdk.ext.ui.applyLightEdgeSystemUi
import com.beltevik.sdk.ext.ui.headline6
import com.beltevik.sdk.ext.ui.keyLine2
import com.beltevik.sdk.ext.ui.keyLine4
import com.beltevik.sdk.ext.ui.toBackNavigationIcon
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.setTextWithCompound
import com.beltevik.sdk.ext.utils.showWithTextAndListener
import com.beltevik.sdk.ext.utils.visible
import com.beltevik.sdk.viewer.FyuseViewer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import proguard.KeepName

@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
internal class PreviewQualityFailedFragment :
    Fragment(R.layout.carmode_fragment_quality_failed_preview) {

    /**
     * Scoped to the activity, so every fragment in the flow shares this view model and session;
     * the factory is built from the activity's launching intent.
     */
    private val viewModel by activityViewModels<CarModeFlowViewModel> { SessionViewModelFactory(this, requireActivity().intent) }
    private val binding by viewBinding(CarmodeFragmentQualityFailedPreviewBinding::bind)


    /**
     * Each access binds the merged preview layout against the current binding root, so it is only
     * usable while the fragment's view exists.
     */
    private val mergeBinding get() = CarmodeMergeFyusePreviewsBinding.bind(binding.root)
    private val args by navArgs<PreviewQualityFailedFragmentArgs>()

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the light edge-to-edge system UI is restored whenever this
        // screen returns to the foreground.
        requireActivity().applyLightEdgeSystemUi()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val session = viewModel.session

        binding.carModeToolbar.carModeToolbar.visible()
        binding.carModeToolbar.carModeToolbar.setNavigationOnClickListener {
            findNavController().navigateUp()
        }

        mergeBinding.carModeFyuseMainPreview.visible()
        mergeBinding.carModeFyuseMainPreview.applyCardLook()
        FyuseViewer.with(requireContext())
            .load(session.getMainCaptureFile())
            .loadTags(true)
            .into(mergeBinding.carModeFyuseMainPreview)

        // When no failures are passed, neither the issue message nor any failure rows are shown.
        args.failures?.let {
            showFailures(it)
        }
        if (viewModel.isAllowSkipValidation) {
            binding.carModeValidatorOutputContainer.carModeValidatorOutputButtonIgnore.showWithTextAndListener(
                R.string.fyu_ignore
            ) {
                val resultPath = args.resultFile
                // The recording and state-based paths need both a post-capture entry and a result
                // path; if either is missing, the capture goes straight to processing.
                if (args.postCapture && resultPath != null) {
                    launchIfViewCreated {
                        // In recording-only mode the activity is finished with the result file;
                        // otherwise the next screen is chosen from the flow state.
                        if (viewModel.isRecordingOnly) finishWithRecording(File(resultPath))
                        else navigateByState()
                    }
                } else {
                    findNavController().navigateSafely(
                        PreviewQualityFailedDirections.actionToProcessingFragment()
                    )
                }
            }
        } else {
            binding.carModeValidatorOutputContainer.carModeValidatorOutputButtonIgnore.gone()
        }
        binding.carModeValidatorOutputContainer.carModeValidatorOutputButtonRetry.showWithTextAndListener(
            R.string.fyu_retake
        ) {
            launchIfViewCreated(Dispatchers.Main) {
                // The capture is deleted on the IO dispatcher and awaited before any navigation,
                // so the next screen never sees the rejected capture.
                withContext(Dispatchers.IO) { viewModel.session.deleteMainCapture(true) }
                // After a post-capture check this pops back to the previous destination; otherwise
                // it opens the capture screen.
                if (args.postCapture) {
                    findNavController().popBackStack()
                } else {
                    findNavController().navigateSafely(
                        PreviewQualityFailedDirections.actionToCapture360Fragment()
                    )
                }
                // Clears the shared viewer's memory after navigating, so the rejected preview's
                // cached data is released.
                val mFyuseViewer = FyuseViewer.get(requireContext())
                mFyuseViewer.clearMemory()
            }

        }
        binding.carModeToolbar.carModeToolbar.toBackNavigationIcon()


    }

    /**
     * Builds the validated result intent, adds the absolute recorded path, sets RESULT_OK and
     * finishes the activity. The recording-done event is reported only after finishing. Everything
     * runs on the main dispatcher because it touches the activity.
     */
    private suspend fun finishWithRecording(resultPath: File) =
        withContext(Dispatchers.Main) {

            val viewModel = viewModel
            val data = viewModel.buildResultIntent(validate = true)
            data.putExtra("RESULT_EXTRA_RECORDED_PATH", resultPath.absolutePath)

            val activity = requireActivity()
            activity.setResult(Activity.RESULT_OK, data)
            activity.finish()

            CarModeEvents.reportRecordingDone()
        }

    /**
     * The static image flow goes to the static photo screen; every other state ends up on the
     * processing screen.
     */
    private suspend fun navigateByState() = withContext(Dispatchers.Main) {

        findNavController().navigateSafely(
            when {
                viewModel.isStaticImageFlow -> PreviewQualityFailedDirections.actionToStaticPhotoFragment()
                viewModel.isTaggingFlow ||
                        viewModel.isAdditionalPhotos ||
                        viewModel.isThetaCapture ||
                        viewModel.isStaticImageFlow -> PreviewQualityFailedDirections.actionToProcessingFragment()
                else -> PreviewQualityFailedDirections.actionToProcessingFragment()

            }
        )

    }

    /**
     * Clearing the container first means repeated calls replace the rows instead of adding to
     * them. For example, two failure strings give two full-width rows under one issue message.
     * Each row has keyLine4 top padding and keyLine2 padding on the other sides.
     */
    fun showFailures(failuresArray: Array<String>) {
        binding.carModeValidatorOutputContainer.carModeValidatorOutput.removeAllViews()
        val errorIcon =
            AppCompatResources.getDrawable(requireContext(), R.drawable.fyu_ico_error)
        binding.carModeMessage.setTextWithCompound(R.string.fyu_recording_issue_with_capture, errorIcon)
        for (failure in failuresArray) {
            val textView = TextView(requireContext())
            val lp = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            textView.setPadding(
                requireContext().keyLine2(), requireContext().keyLine4(),
                requireContext().keyLine2(), requireContext().keyLine2()
            )
            // Each failure string is turned into a message resource by ValidationRule, so only
            // strings that rule maps can be shown.
            textView.text = getString(ValidationRule.getMessageRes(failure))
            textView.headline6()
            textView.setTextColor(requireContext().getThemeColor(R.attr.colorOnImmersiveBackground))
            binding.carModeValidatorOutputContainer.carModeValidatorOutput.addView(textView, lp)
        }
    }
}
