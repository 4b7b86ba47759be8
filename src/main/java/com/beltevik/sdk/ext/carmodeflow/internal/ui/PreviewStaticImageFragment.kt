/*
 * Shows the photo captured for the current tag on a review screen, with a retake button and a
 * next-or-done button, and lets a tap on the image switch between a framed layout and a fullscreen
 * car-mode layout. onViewCreated picks the tag, loads its session file on an IO coroutine, then
 * wires the buttons, toolbar and back press. The carModeEnabled flag is shared by the image tap,
 * applyCarModeLayout and onCloseRequested, so closing first leaves fullscreen and only exits when
 * already framed. Both view models are scoped to the activity, and the process one is built from
 * the capture one.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RestrictTo
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.damagetags.handleExit
import com.beltevik.sdk.ext.carmodeflow.damagetags.listenForNewSessionDialog
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeFragmentStaticImagePreviewBinding
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.sessionshare.session.resolveSessionFile
import com.beltevik.sdk.ext.sessionshare.tags.tagName
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeBottomButtonsBinding
import com.beltevik.sdk.ext.taggingcapture.internal.util.applyLayoutMode
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.taggingviewer.widget.internal.utils.loadImage
import com.beltevik.sdk.ext.ui.applyLightEdgeSystemUi
import com.beltevik.sdk.ext.ui.doOnApplyMarginSystemWindowInsets
import com.beltevik.sdk.ext.ui.doOnApplySystemWindowInsets
import com.beltevik.sdk.ext.ui.markVisible
import com.beltevik.sdk.ext.ui.toBackNavigationIcon
import com.beltevik.sdk.ext.ui.toCloseNavigationIcon
import com.beltevik.sdk.ext.ui.tintNavigationIcon
import com.beltevik.sdk.ext.ui.visibleTag
import com.beltevik.sdk.ext.utils.ScreenLog
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.lockScreenOrientation
import com.beltevik.sdk.ext.utils.showWithTextAndListener
import com.beltevik.sdk.ext.utils.visible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import proguard.KeepName

@KeepName
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class PreviewStaticImageFragment :
    Fragment(R.layout.carmode_fragment_static_image_preview) {

    /**
     * Activity-scoped, so fragments of the same activity share this instance; its factory also
     * receives the activity's launch intent.
     */
    private val captureViewModel: CarModeFlowViewModel by activityViewModels {
        SessionViewModelFactory(this, requireActivity().intent)
    }

    /**
     * The factory takes captureViewModel, so creating this view model first forces
     * captureViewModel to be created.
     */
    private val previewViewModel: ProcessViewModel by activityViewModels {
        ProcessViewModelFactory(this, captureViewModel)
    }

    private val binding by viewBinding(CarmodeFragmentStaticImagePreviewBinding::bind)

    /**
     * Each access calls bind again on binding.root, so the buttons are looked up inside this
     * fragment's own view and must only be read while that view exists.
     */
    private val bottomButtonsBinding: FyuTaggingMergeBottomButtonsBinding
        get() = FyuTaggingMergeBottomButtonsBinding.bind(binding.root)

    /**
     * True while the fullscreen layout is shown; onCloseRequested reads it to decide between
     * leaving fullscreen and exiting.
     */
    private var carModeEnabled = false

    /**
     * Stores the requested mode before changing any views, so the flag and the layout stay in step
     * whichever caller asks for the change.
     */
    private fun applyCarModeLayout(enable: Boolean) {
        carModeEnabled = enable
        binding.root.applyLayoutMode(
            view = binding.carModeStaticImagePreview,
            fullscreen = enable,
            bottomAnchor = R.id.carMode_buttonStartFirst
        ) {
            if (enable) {
                // Fullscreen drops the side margins to 0 so the image spans the full width; the
                // framed layout below restores keyline_4 on both sides.
                setMargin(binding.carModeStaticImagePreview.id, ConstraintSet.START, 0)
                setMargin(binding.carModeStaticImagePreview.id, ConstraintSet.END, 0)
            } else {
                setMargin(
                    binding.carModeStaticImagePreview.id,
                    ConstraintSet.START,
                    requireContext().resources.getDimensionPixelSize(R.dimen.keyline_4)
                )
                setMargin(
                    binding.carModeStaticImagePreview.id,
                    ConstraintSet.END,
                    requireContext().resources.getDimensionPixelSize(R.dimen.keyline_4)
                )
            }
        }

        // Fullscreen hides both bottom buttons and puts a close icon on an immersive background;
        // the framed branch brings them back with a back icon.
        if (enable) {
            bottomButtonsBinding.carModeButtonStartFirst.gone()
            bottomButtonsBinding.carModeButtonEnd.gone()
            binding.carModeToolbar.carModeToolbar.toCloseNavigationIcon()
            binding.carModeToolbar.carModeToolbar.tintNavigationIcon(
                R.attr.colorOnImmersiveBackground
            )
            binding.root.background =
                ColorDrawable(requireContext().getThemeColor(R.attr.colorImmersiveBackground))
        } else {
            bottomButtonsBinding.carModeButtonStartFirst.visible()
            bottomButtonsBinding.carModeButtonEnd.visibleTag()
            binding.carModeToolbar.carModeToolbar.toBackNavigationIcon()
            binding.carModeToolbar.carModeToolbar.tintNavigationIcon(R.attr.colorOnBackground)
            binding.root.background =
                ColorDrawable(requireContext().getThemeColor(android.R.attr.colorBackground))
        }
    }

    /**
     * Toolbar navigation and the system back press both route here, so they behave the same way.
     */
    private fun onCloseRequested() {
        // We are in full screen. Let's go out of full screen instead.
        if (carModeEnabled) {
            applyCarModeLayout(false)
        } else {
            handleExit(captureViewModel)
        }
    }

    /**
     * Applied on every resume, so the system UI style comes back after returning from another
     * screen.
     */
    override fun onResume() {
        super.onResume()
        requireActivity().applyLightEdgeSystemUi()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (captureViewModel.isSessionRestored) {
            // Lock screen orientation for a restored session
            requireActivity().lockScreenOrientation(0)
        }
        super.onViewCreated(view, savedInstanceState)
        binding.carModeToolbar.carModeToolbar.setTitle(R.string.fyu_review_photo)
        // tagOverride wins when set; otherwise the tag at currentIndex is used. A null tag logs an
        // empty value and passes a null file to resolveSessionFile.
        val tag = captureViewModel.tagOverride ?: captureViewModel.getTagAt(captureViewModel.currentIndex)
        val session = captureViewModel.session
        ScreenLog.onScreenEvent("prev_static", mapOf("value" to (tag?.tagName ?: "")))
        bottomButtonsBinding.carModeButtonStartFirst.showWithTextAndListener(R.string.fyu_retake) {
            findNavController().navigateSafely(
                PreviewStaticImageFragmentDirections.navigateToCaptureStaticImage()
            )
        }
        // The label is chosen once, when the view is created, but the click handler asks
        // findNextTagIndex again at click time.
        bottomButtonsBinding.carModeButtonEnd.showWithTextAndListener(
            if (captureViewModel.findNextTagIndex() != -1) R.string.fyu_next_photo else R.string.fyu_done
        ) {
            if (captureViewModel.findNextTagIndex() != -1) {
                // For example, if findNextTagIndex returns 3, currentIndex becomes 3 before the
                // capture screen opens; a result of -1 leads to the full-flow screen instead.
                captureViewModel.currentIndex = captureViewModel.findNextTagIndex()
                findNavController().navigateSafely(
                    PreviewStaticImageFragmentDirections.navigateToCaptureStaticImage()
                )
            } else {
                findNavController().navigateSafely(
                    PreviewStaticImageFragmentDirections.navigateToFullFlow()
                )
            }
        }
        bottomButtonsBinding.carModeButtonEnd.isEnabled = true
        bottomButtonsBinding.carModeButtonEnd.markVisible()
        // The file is resolved off the main thread. If resolveSessionFile returns null, nothing is
        // loaded and the image view is never made visible.
        launchIfViewCreated(Dispatchers.IO) {
            session.resolveSessionFile(tag?.tag?.file)?.let { file ->
                binding.carModeStaticImagePreview.loadImage(
                    file
                )
                // The visibility change is switched back to Main.
                withContext(Dispatchers.Main) {
                    binding.carModeStaticImagePreview.visible()
                }
            }
        }
        // The screen always starts in the framed layout, and this also sets carModeEnabled to
        // false.
        applyCarModeLayout(false)
        binding.carModeStaticImagePreview.setOnClickListener {
            // Flips the flag before passing it in. applyCarModeLayout stores the same value again,
            // so either order leaves them equal.
            carModeEnabled = !carModeEnabled
            applyCarModeLayout(carModeEnabled)
        }
        // This replaces the back icon that applyCarModeLayout(false) just set. The first view
        // shows a close icon; only leaving fullscreen later shows the back icon.
        binding.carModeToolbar.carModeToolbar.toCloseNavigationIcon()
        binding.carModeToolbar.carModeToolbar.tintNavigationIcon(R.attr.colorOnBackground)
        binding.carModeToolbar.carModeToolbar.setNavigationOnClickListener {
            onCloseRequested()
        }

        // Bound to viewLifecycleOwner, so the callback is removed with the view. Because it is
        // created enabled, it takes every back press while the view exists.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    onCloseRequested()
                }
            }
        )
        // The root is padded for left and right insets, the toolbar for the top inset, and each
        // bottom button gets a bottom margin.
        binding.root.doOnApplySystemWindowInsets(Gravity.START, Gravity.END)
        binding.carModeToolbar.carModeToolbar.doOnApplySystemWindowInsets(Gravity.TOP)
        bottomButtonsBinding.carModeButtonStartFirst.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)
        bottomButtonsBinding.carModeButtonStartSecond.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)
        bottomButtonsBinding.carModeButtonEnd.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)

        listenForNewSessionDialog(captureViewModel, previewViewModel)
    }

    companion object {
        /**
         * The class's simple name, read from the class itself, so it follows the class name.
         */
        val TAG: String = PreviewStaticImageFragment::class.java.simpleName
    }
}
