/*
 * Shows a saved 360 capture in an embedded viewer that switches between an inline card layout and
 * an immersive fullscreen layout. The session comes from an activity-scoped view model, and a
 * process view model is built from it. After the view is created, the fragment either sets a
 * thumbnail or loads the full capture with tags, then reveals the retake and done buttons after a
 * short delay. The `fullscreen` flag is the shared state that back handling, the navigation icon
 * and empty-area taps all consult. A retake confirmation dialog answers through a fragment result
 * under RETAKE_KEY, and a positive answer moves on to capture.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import androidx.activity.OnBackPressedCallback
import androidx.annotation.RestrictTo
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.beltevik.sdk.common.ext.util.FyuseUtils
import com.beltevik.sdk.common.rendering.AutoFitMode
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeFragmentPreviewBinding
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeMergeFyusePreviewBinding
import com.beltevik.sdk.ext.carmodeflow.overlay2.TagTextOverlay
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.sessionshare.session.findTagByFile
import com.beltevik.sdk.ext.taggingcapture.ActionToAlertDialogFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeBottomButtonsBinding
import com.beltevik.sdk.ext.taggingcapture.internal.util.applyLayoutMode
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateRequiringKey
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.ui.applyCardLook
import com.beltevik.sdk.ext.ui.applyConstraintSet
import com.beltevik.sdk.ext.ui.applyLightEdgeSystemUi
import com.beltevik.sdk.ext.ui.doOnApplyMarginSystemWindowInsets
import com.beltevik.sdk.ext.ui.doOnApplySystemWindowInsets
import com.beltevik.sdk.ext.ui.ellipsizeStart
import com.beltevik.sdk.ext.ui.isLandscape
import com.beltevik.sdk.ext.ui.markVisible
import com.beltevik.sdk.ext.ui.tintNavigationIcon
import com.beltevik.sdk.ext.ui.toCloseNavigationIcon
import com.beltevik.sdk.ext.ui.visibleTag
import com.beltevik.sdk.ext.utils.ScreenLog
import com.beltevik.sdk.ext.utils.animateBetweenColors
import com.beltevik.sdk.ext.utils.animateVisible
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.shortAnimation
import com.beltevik.sdk.ext.utils.showWithTextAndListener
import com.beltevik.sdk.ext.utils.visible
import com.beltevik.sdk.viewer.FyuseException
import com.beltevik.sdk.viewer.FyuseViewer
import com.beltevik.sdk.viewer.RequestListener
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import com.beltevik.sdk.viewer.internal.view.AspectRatioSizeListener
import com.beltevik.sdk.viewer.listener.OnTagClickListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import proguard.KeepName

@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
internal open class Preview360Fragment : Fragment(R.layout.carmode_fragment_preview) {

    /**
     * Scoped to the activity, so every fragment in the same activity shares this instance; the
     * factory receives the activity's launch intent.
     */
    protected val sessionViewModel by activityViewModels<CarModeFlowViewModel> {
        SessionViewModelFactory(this, requireActivity().intent)
    }

    /**
     * The factory reads sessionViewModel, so the first access here also creates the session view
     * model if it does not exist yet.
     */
    private val reviewViewModel by activityViewModels<ProcessViewModel> {
        ProcessViewModelFactory(this, sessionViewModel)
    }

    private val args by navArgs<PreviewFragmentArgs>()

    protected val binding by viewBinding(CarmodeFragmentPreviewBinding::bind)
    /**
     * Binds again on every read instead of caching, so each use goes through binding.root and is
     * valid only while the fragment's view exists.
     */
    private val mergeBinding
        get() = CarmodeMergeFyusePreviewBinding.bind(binding.root)
    /**
     * Also bound afresh on every access from the same root view.
     */
    private val bottomButtonsBinding
        get() = FyuTaggingMergeBottomButtonsBinding.bind(binding.root)


    /**
     * Retake mode comes from the fullscreenOnly navigation argument and stays fixed for the
     * fragment's lifetime.
     */
    private fun isRetake(): Boolean = args.fullscreenOnly


    /**
     * In normal mode, back from fullscreen only collapses to the inline layout; in retake mode, or
     * when already inline, it leaves the screen.
     */
    private fun navigateBack() {
        if (fullscreen && !isRetake()) {
            applyFullscreenLayout(false)
        } else {
            findNavController().navigateUp()
        }
    }

    /**
     * Written only by applyFullscreenTheme, so it reflects the last theme that was applied rather
     * than the constraint state.
     */
    private var fullscreen = false

    /**
     * The layout mode is applied first, then a ConstraintSet edit on the root, then the theme.
     * Both branches zoom to fit; they differ in aspect-ratio enforcement, background colour and
     * constraints.
     */
    private fun applyFullscreenLayout(fullscreen: Boolean) {
        binding.root.applyLayoutMode(mergeBinding.carModeFyuseMainPreview, fullscreen, R.id.carMode_uploadProgressText)

        // Pairs the root with a constraint lambda. Both branches return the same root, so only the
        // lambda differs.
        val (root, constraintUpdateFunc) = if (fullscreen) {
            mergeBinding.carModeFyuseMainPreview.setAutoFitting(AutoFitMode.ZOOM_TO_FIT)
            mergeBinding.carModeFyuseMainPreview.setEnforceAspectRatio(false)
            mergeBinding.carModeFyuseMainPreview.setFyuseBackgroundColor(requireContext().getThemeColor(R.attr.colorImmersiveBackground))
            // In fullscreen the viewer fills the parent with no side margins and ignores its
            // aspect ratio.
            binding.root to {set: ConstraintSet ->
                set.constrainWidth(R.id.carMode_fyuseMainPreview, ViewGroup.LayoutParams.MATCH_PARENT)
                set.constrainHeight(R.id.carMode_fyuseMainPreview, ViewGroup.LayoutParams.MATCH_PARENT)
                set.setMargin(R.id.carMode_fyuseMainPreview, ConstraintSet.START, 0)
                set.setMargin(R.id.carMode_fyuseMainPreview, ConstraintSet.END, 0)
            }
        } else {
            mergeBinding.carModeFyuseMainPreview.setAutoFitting(AutoFitMode.ZOOM_TO_FIT)
            mergeBinding.carModeFyuseMainPreview.setEnforceAspectRatio(true)
            mergeBinding.carModeFyuseMainPreview.setFyuseBackgroundColor(requireContext().getThemeColor(R.attr.backgroundColor))
            binding.root to {set: ConstraintSet ->
                if (!isLandscape) {
                    set.constrainWidth(R.id.carMode_fyuseMainPreview, ConstraintSet.MATCH_CONSTRAINT_SPREAD)
                    set.constrainHeight(R.id.carMode_fyuseMainPreview, ConstraintSet.WRAP_CONTENT)
                    set.setMargin(R.id.carMode_fyuseMainPreview, ConstraintSet.START,
                        resources.getDimensionPixelSize(R.dimen.keyline_4))
                    set.setMargin(R.id.carMode_fyuseMainPreview, ConstraintSet.END,
                        resources.getDimensionPixelSize(R.dimen.keyline_4))
                } else {
                    set.constrainWidth(R.id.carMode_fyuseMainPreview, ConstraintSet.WRAP_CONTENT)
                    set.constrainHeight(R.id.carMode_fyuseMainPreview, ConstraintSet.MATCH_CONSTRAINT_SPREAD)
                    set.setMargin(R.id.carMode_fyuseMainPreview, ConstraintSet.START, 0)
                    set.setMargin(R.id.carMode_fyuseMainPreview, ConstraintSet.END, 0)
                }
            }
        }
        root.applyConstraintSet(constraintUpdateFunc)

        // Runs after the constraints change, so `fullscreen` changes only once the new layout is
        // in place.
        applyFullscreenTheme(fullscreen)
    }

    private fun applyFullscreenTheme(fullscreen: Boolean) {
        this.fullscreen = fullscreen
        // Fullscreen hides all three bottom buttons, blanks the title, tints the close icon for
        // the immersive background and fades the root from the normal background to the immersive
        // colour. The inline branch reverses each step.
        if (fullscreen) {
            bottomButtonsBinding.carModeButtonStartFirst.gone()
            bottomButtonsBinding.carModeButtonStartSecond.gone()
            bottomButtonsBinding.carModeButtonEnd.gone()
            binding.carModeToolbar.carModeToolbar.title = ""
            binding.carModeToolbar.carModeToolbar.toCloseNavigationIcon()
            binding.carModeToolbar.carModeToolbar.tintNavigationIcon(R.attr.colorOnImmersiveBackground)
            binding.root.animateBetweenColors(
                requireContext().getThemeColor(android.R.attr.colorBackground),
                requireContext().getThemeColor(R.attr.colorImmersiveBackground)
            )
        } else {
            bottomButtonsBinding.carModeButtonStartFirst.visibleTag()
            bottomButtonsBinding.carModeButtonStartSecond.visibleTag()
            bottomButtonsBinding.carModeButtonEnd.visibleTag()
            binding.carModeToolbar.carModeToolbar.title = getString(R.string.fyu_360_review_title)
            binding.carModeToolbar.carModeToolbar.ellipsizeStart()
            // Inline mode uses the same close icon as fullscreen; only the tint attribute differs.
            setupCloseNavigationIcon()
            binding.carModeToolbar.carModeToolbar.tintNavigationIcon(R.attr.colorOnBackground)
            binding.root.animateBetweenColors(
                requireContext().getThemeColor(R.attr.colorImmersiveBackground),
                requireContext().getThemeColor(android.R.attr.colorBackground)
            )
        }
    }

    private fun setupCloseNavigationIcon() {
        binding.carModeToolbar.carModeToolbar.toCloseNavigationIcon()
    }

    /**
     * The retake button opens an alert dialog keyed by RETAKE_KEY. Its answer arrives in the
     * result listener registered in onViewCreated, not here.
     */
    private fun setupRetakeButton() {
        bottomButtonsBinding.carModeButtonStartFirst.showWithTextAndListener(R.string.fyu_retake) {
            findNavController().navigateRequiringKey(ActionToAlertDialogFragmentDirections.actionToAlertDialogFragment(
                    RETAKE_KEY,
                    R.string.fyu_retake_360,
                    R.string.fyu_retake_360_message,
                    R.string.fyu_retake,
                    R.string.fyu_cancel))
        }
        bottomButtonsBinding.carModeButtonStartFirst.markVisible()
        // Also sets up the done button; in retake mode that step hides every bottom button again.
        setupDoneButton()
    }

    private fun hideBottomButtons(){
        bottomButtonsBinding.carModeButtonStartFirst.gone()
        bottomButtonsBinding.carModeButtonStartSecond.gone()
        bottomButtonsBinding.carModeButtonEnd.gone()
    }

    private val isLandscape get() = requireActivity().isLandscape()

    /**
     * Loads the session's main capture file with its tags into the viewer. The listener callbacks
     * do nothing of their own.
     */
    private fun loadPreview() {
        val session = sessionViewModel.session

        FyuseViewer.with(requireContext())
            .load(session.getMainCaptureFile())
            .loadTags(true)
            .listener(object: RequestListener {
                override fun onResourceReady(resource: Any?): Boolean {
                    return false
                }
                override fun onLoadFailed(e: FyuseException?, resource: Any?): Boolean {
                    return false
                }
                override fun onProgress(progress: Int) {
                }
            })
            .into(mergeBinding.carModeFyuseMainPreview)
        // Can run from a coroutine or an observer after the view is gone, so the fade-in is
        // skipped when no view exists.
        if (view != null) {
            mergeBinding.carModeFyuseMainPreview.animateVisible()
        }
    }

    private fun setupDoneButton() {
        // Re-enables both buttons each time, so a repeat call leaves them usable.
        bottomButtonsBinding.carModeButtonStartFirst.isEnabled = true
        bottomButtonsBinding.carModeButtonEnd.isEnabled = true
        // Done goes through navigateBack, the same path as the toolbar icon and system back.
        bottomButtonsBinding.carModeButtonEnd.showWithTextAndListener(R.string.fyu_done) {
            navigateBack()
        }
        bottomButtonsBinding.carModeButtonEnd.markVisible()
        // In retake mode the buttons are configured but then hidden, so they never show.
        if (isRetake()) {
            hideBottomButtons()
        }
    }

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
        // The screen event is logged before super.onViewCreated.
        ScreenLog.onScreenEvent("prev_360")
        super.onViewCreated(view, savedInstanceState)

        val session = sessionViewModel.session

        binding.carModeToolbar.carModeToolbar.visible()
        binding.carModeToolbar.carModeToolbar.setNavigationOnClickListener {
            navigateBack()
        }

        // Starts fully transparent but visible, so animateVisible can fade it in once content or a
        // thumbnail is set.
        mergeBinding.carModeFyuseMainPreview.alpha = 0f
        mergeBinding.carModeFyuseMainPreview.visible()
        mergeBinding.carModeFyuseMainPreview.applyCardLook()
        mergeBinding.carModeFyuseMainPreview.setAspectRatioController(AspectRatioSizeListener)

        mergeBinding.carModeFyuseMainPreview.setTagProducer { context, trackManager -> TagTextOverlay(context, trackManager) }
        mergeBinding.carModeFyuseMainPreview.setTagClickListener(object : OnTagClickListener {
            override fun onTagClick(track: Tag2DTracker) {
                val currentSession = sessionViewModel.session
                // Matches the tapped overlay to a main-capture tag by its content file; when no
                // tag matches, the tap is ignored.
                val mainCaptureTag = currentSession.getMainCaptureTags().findTagByFile(track.tag().getContentFile())
                if (mainCaptureTag != null)
                // Passes the session directory path and the retake flag on to the tag preview.
                findNavController().navigateSafely(PreviewFragmentDirections.actionToPreviewTag(
                    mainCaptureTag, currentSession.directory.absolutePath, isRetake()))
            }
            // A tap outside any tag only enters fullscreen and never leaves it; leaving is done
            // through back or the navigation icon.
            override fun noTagClick() {
                if (!fullscreen) {
                    applyFullscreenLayout(!fullscreen)
                }
            }
        })

        setupCloseNavigationIcon()

        // Retake mode starts fullscreen with the buttons hidden. Otherwise only the inline theme
        // is applied, and the constraints stay as the layout file defines them.
        if (isRetake()) {
            hideBottomButtons()
            applyFullscreenLayout(true)
        } else {
            applyFullscreenTheme(false)
        }

        // The key must match the one passed to the alert dialog in setupRetakeButton.
        setFragmentResultListener(RETAKE_KEY) { _, bundle ->
            launchIfViewCreated {
                delay(50)
                // Only BUTTON_POSITIVE navigates. Any other value, including the Int.MIN_VALUE
                // default when "result" is missing, does nothing.
                when (bundle.getInt("result", Int.MIN_VALUE)) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        findNavController().navigateSafely(Preview360FragmentDirections.toCapture360Fragment())
                    }
                }
            }
        }


        launchIfViewCreated {
            // When ensureProcessed returns true, the thumbnail is read on the IO dispatcher and
            // then set on the viewer back in this coroutine. Otherwise the full capture is loaded.
            if (reviewViewModel.ensureProcessed()) {
                val preview = mergeBinding.carModeFyuseMainPreview
                withContext(Dispatchers.IO) {
                    FyuseUtils.getThumbnail(session.getMainCaptureFile())
                }.also(preview::setThumbnail)
                preview.animateVisible()
            } else {
                loadPreview()
            }

            // Waits one short-animation duration after the preview appears before showing the
            // buttons.
            delay(resources.shortAnimation())
            setupRetakeButton()
        }

        // The root takes side insets and the toolbar takes the top inset, so content stays clear
        // of system bars in both layouts.
        binding.root.doOnApplySystemWindowInsets(Gravity.START, Gravity.END)
        binding.carModeToolbar.carModeToolbar.doOnApplySystemWindowInsets(Gravity.TOP)

        // Bottom insets go into margins, so the buttons sit above the navigation bar.
        bottomButtonsBinding.carModeButtonStartFirst.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)
        bottomButtonsBinding.carModeButtonEnd.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)

        // The callback is tied to viewLifecycleOwner and removed with the view. It is created
        // enabled, so system back always goes through navigateBack while the view exists.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    navigateBack()
                }
            })

        // Each successful processing result reloads the preview on the main dispatcher; failed
        // results are ignored here.
        reviewViewModel.result.observe(viewLifecycleOwner, Observer {
            if (it.isSuccess) {
                launchIfViewCreated(Dispatchers.Main) {
                    loadPreview()
                }
            }
        })
    }

    companion object {

        /**
         * Serves both as the dialog's request key and as this fragment's result listener key.
         */
        @Deprecated("Use RESULT_KEY")
        private const val RETAKE_KEY = "retake"
    }

}
