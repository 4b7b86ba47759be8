/*
 * Shows the captured interior 360° photo and lets the user save it, retake it, delete it or
 * discard it, and in the tagging flow lets them open its tags. On view creation the photo is
 * loaded on the IO dispatcher only if the activity-scoped view model has no viewer state yet, and
 * is then set as the view's texture. A tap on the photo switches to an immersive "theta mode":
 * edge-to-edge, no aspect ratio and no bottom buttons. Back leaves that mode first. Confirmation
 * dialogs are opened with a result key, and the listeners registered at the end of onViewCreated
 * react to the answer each dialog returns under that same key.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RestrictTo
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.analytics.CarModeEvents
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeFragmentInteriorPreviewBinding
import com.beltevik.sdk.ext.carmodeviewer.model2.ThetaPhoto
import com.beltevik.sdk.ext.carmodeviewer.internal.theta.glview.overlay.TagOverlay
import com.beltevik.sdk.ext.sessionshare.session.findTagByFile
import com.beltevik.sdk.ext.sessionshare.session.resolveSessionFile
import com.beltevik.sdk.ext.sessionshare.session.toTracker2D
import com.beltevik.sdk.ext.taggingcapture.ActionToActionDialogFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.ActionToAlertDialogFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeBottomButtonsBinding
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice
import com.beltevik.sdk.ext.taggingcapture.internal.model.ActionChoice as ReviewChoices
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
import com.beltevik.sdk.ext.ui.markVisible
import com.beltevik.sdk.ext.ui.tintNavigationIcon
import com.beltevik.sdk.ext.ui.toCloseNavigationIcon
import com.beltevik.sdk.ext.ui.visibleTag
import com.beltevik.sdk.ext.utils.ScreenLog
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.showWithTextAndListener
import java.io.File
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import proguard.KeepName

/**
 * Interior capture preview screen. Allows for a review of the captured THETA interior capture and
 * enter in Tag capture mode.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
class PreviewInteriorFragment : Fragment(R.layout.carmode_fragment_interior_preview) {
    /**
     * Scoped to the activity, so the session and viewer state are shared with the other screens of
     * the flow and survive this fragment's view being recreated. The factory is built from the
     * activity's launch intent.
     */
    private val viewModel: CarModeFlowViewModel by activityViewModels(
        factoryProducer = { SessionViewModelFactory(this, requireActivity().intent) },
    )

    private val binding: CarmodeFragmentInteriorPreviewBinding by
        viewBinding(CarmodeFragmentInteriorPreviewBinding::bind)

    /**
     * Re-binds the merged bottom-button layout from the root view on every access, so it does not
     * hold a view reference of its own.
     */
    private val bottomButtons: FyuTaggingMergeBottomButtonsBinding
        get() = FyuTaggingMergeBottomButtonsBinding.bind(binding.root)

    /**
     * True while the immersive layout is shown. handleBack and the tag click handler read it to
     * decide whether a tap or back press only toggles the layout.
     */
    private var thetaMode = false

    /**
     * Sets the flag first and then changes layout, toolbar colours and background together.
     * Calling it with true and then false brings back the 2:1 card layout with keyline margins and
     * the bottom buttons.
     */
    private fun applyThetaMode(enabled: Boolean) {
        thetaMode = enabled
        binding.root.applyLayoutMode(
            binding.carModeThetaCapture,
            enabled,
            R.id.carMode_buttonStartFirst
        ) {
            if (enabled) {
                // With zero start and end margins the photo spans the full width in immersive
                // mode.
                setMargin(binding.carModeThetaCapture.id, ConstraintSet.START, 0)
                setMargin(binding.carModeThetaCapture.id, ConstraintSet.END, 0)
            } else {
                setMargin(
                    binding.carModeThetaCapture.id,
                    ConstraintSet.START,
                    requireContext().resources.getDimensionPixelSize(R.dimen.keyline_4)
                )
                setMargin(
                    binding.carModeThetaCapture.id,
                    ConstraintSet.END,
                    requireContext().resources.getDimensionPixelSize(R.dimen.keyline_4)
                )
            }
        }
        val color: ColorDrawable
        if (enabled) {
            // An empty ratio string removes the dimension ratio, so the view takes whatever size
            // its constraints give it. The card layout below sets it back to 2:1, so its width is
            // twice its height.
            binding.root.applyConstraintSet { set ->
                set.setDimensionRatio(R.id.carMode_thetaCapture, "")
            }
            bottomButtons.carModeButtonStartFirst.gone()
            bottomButtons.carModeButtonStartSecond.gone()
            bottomButtons.carModeButtonEnd.gone()

            // The title and navigation icon switch to the immersive "on" colour so they stay
            // readable over the immersive background set at the end of this method.
            binding.carModeToolbar.carModeToolbar.setTitleTextColor(
                requireContext().getThemeColor(R.attr.colorOnImmersiveBackground)
            )
            binding.carModeToolbar.carModeToolbar.tintNavigationIcon(R.attr.colorOnImmersiveBackground)

            color = ColorDrawable(
                requireContext().getThemeColor(R.attr.colorImmersiveBackground)
            )
        } else {
            binding.root.applyConstraintSet { set ->
                set.setDimensionRatio(R.id.carMode_thetaCapture, "2:1")
            }
            bottomButtons.carModeButtonStartFirst.visibleTag()
            bottomButtons.carModeButtonStartSecond.visibleTag()
            bottomButtons.carModeButtonEnd.visibleTag()

            binding.carModeToolbar.carModeToolbar.setTitleTextColor(
                requireContext().getThemeColor(R.attr.colorOnBackground)
            )
            binding.carModeToolbar.carModeToolbar.tintNavigationIcon(R.attr.colorOnBackground)

            color =
                ColorDrawable(requireContext().getThemeColor(android.R.attr.colorBackground))
        }
        // Set once after either branch, so the background always matches the mode that was just
        // applied.
        binding.root.background = color
    }

    /**
     * Checks run in order. First it leaves immersive mode. Next, if there is no capture or the
     * capture is verified, it asks for discard confirmation before leaving. Otherwise it navigates
     * up at once. For example, a verified photo shown in card mode opens the discard alert.
     */
    private fun handleBack() {
        if (thetaMode) {
            applyThetaMode(false)
        } else if (hasNoCapture() || hasCompletedCapture()) {
            findNavController().navigateRequiringKey(
                ActionToAlertDialogFragmentDirections.actionToAlertDialogFragment(
                    DISCARD_KEY,
                    R.string.fyu_theta_discard_capture,
                    R.string.fyu_theta_discard_loosing_progress,
                    R.string.fyu_discard,
                    R.string.fyu_cancel
                )
            )
        } else {
            findNavController().navigateUp()
        }
    }

    private fun hasNoCapture(): Boolean {
        return viewModel.session.interiorCapture == null
    }

    /**
     * A null viewer state counts as not completed, because null == true is false.
     */
    private fun hasCompletedCapture(): Boolean {
        return viewModel.viewerState?.verified == true
    }

    override fun onResume() {
        super.onResume()
        // Applied on every resume, not once, so the light edge-to-edge system UI is restored each
        // time this screen comes back to the foreground.
        requireActivity().applyLightEdgeSystemUi()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ScreenLog.onScreenEvent("prev_int")
        super.onViewCreated(view, savedInstanceState)
        launchIfViewCreated {
            // Loads the captured photo off the main thread
            withContext(Dispatchers.IO) {
                // The load is skipped when the view model already holds a viewer state, so
                // returning to this screen does not read the file again. If the session file
                // cannot be resolved, the state stays null and null is passed to setTexture.
                if (viewModel.viewerState == null) {
                    val file = viewModel.session.resolveSessionFile(
                        viewModel.session.interiorCapture?.file
                    )
                    if (file != null) {
                        viewModel.viewerState = ThetaPhoto.load(file)
                    }
                }
            }
            binding.carModeThetaCapture.applyCardLook()
            binding.carModeThetaCapture.setTexture(viewModel.viewerState)
        }
        binding.carModeToolbar.carModeToolbar.setTitle(R.string.fyu_theta_interior_header)
        binding.carModeToolbar.carModeToolbar.toCloseNavigationIcon()
        binding.carModeToolbar.carModeToolbar.tintNavigationIcon(R.attr.colorOnBackground)
        binding.carModeToolbar.carModeToolbar.setNavigationOnClickListener {
            handleBack()
        }

        // Removes any touch listener on the capture view. Only the tag and no-tag click callbacks
        // set below react to the user here.
        binding.carModeThetaCapture.setOnTouchListener(null)

        if (viewModel.isTaggingFlow) {
            // Local helper that supplies the session directory path when navigating to a single
            // tag.
            fun getPath(): String = viewModel.session.directory.absolutePath
                ?: throw RuntimeException("Session is not allowed to be null")
            binding.carModeThetaCapture.clearOverlays()

            // Overlay labels are 1-based by list position: the first interior tag is labelled "1",
            // the third "3".
            viewModel.session.getInteriorTags().forEachIndexed { index, tagData ->
                val indexedLabel = (index + 1).toString()
                binding.carModeThetaCapture.addOverlay(
                    TagOverlay(tagData.toTracker2D(viewModel.session.directory), indexedLabel),
                )
            }

            // The first tap on a tag only enters immersive mode. A tap made while already
            // immersive looks up the tag by its content file and opens it. If no tag matches, the
            // tap is ignored.
            binding.carModeThetaCapture.onTagClick = onTagClick@{ tagOverlay ->
                if (thetaMode) {
                    // switch to the tag itself
                    val focusedTag =
                        viewModel.session.getInteriorTags().findTagByFile(tagOverlay.getContentFile())
                            ?: return@onTagClick
                    findNavController().navigateSafely(
                        PreviewInteriorDirections.actionPreviewInteriorInterior(
                            focusedTag,
                            getPath()
                        )
                    )
                } else {
                    applyThetaMode(true)
                }
            }
            binding.carModeThetaCapture.onNoTagClick = {
                applyThetaMode(true)
            }
        }

        // At most one of these branches sets the start button. With no capture it offers Retake.
        // With a capture it offers Edit, unless the flow is preview-only, in which case this code
        // sets no start button.
        if (hasNoCapture()) {
            bottomButtons.carModeButtonStartFirst.showWithTextAndListener(R.string.fyu_retake) {
                findNavController().navigateRequiringKey(
                    ActionToAlertDialogFragmentDirections.actionToAlertDialogFragment(
                        key = RETAKE_KEY,
                        title = R.string.fyu_theta_retake_capture,
                        message = R.string.fyu_theta_discard_loosing_progress,
                        positive = R.string.fyu_retake,
                        negative = R.string.fyu_cancel
                    )
                )
            }
            bottomButtons.carModeButtonStartFirst.markVisible()
        } else if (!viewModel.isPreviewOnly) {
            bottomButtons.carModeButtonStartFirst.showWithTextAndListener(
                R.string.fyu_edit,
                editClickListener
            )
            bottomButtons.carModeButtonStartFirst.markVisible()
        }
        // Save is offered under the same condition that makes back ask for discard confirmation:
        // no capture, or a verified capture.
        if (hasNoCapture() || hasCompletedCapture()) {
            bottomButtons.carModeButtonEnd.showWithTextAndListener(R.string.fyu_save) {
                launchIfViewCreated {
                    CarModeEvents.reportSessionCap(viewModel.session, "int")
                    // The verified flag is cleared before saving, so hasCompletedCapture() returns
                    // false from then on for this viewer state.
                    viewModel.viewerState?.verified = false
                    // The interior is saved as THETA.jpg inside the session directory, and then
                    // the flow returns to the car mode start screen.
                    viewModel.session.saveInterior(File(viewModel.session.directory, "THETA.jpg"))
                    findNavController().navigateSafely(PreviewInteriorDirections.actionToCarModeStart())
                }
            }
            bottomButtons.carModeButtonEnd.markVisible()
        }
        // Side insets pad the root, top insets pad the toolbar, and each bottom button takes the
        // bottom inset as a margin.
        binding.root.doOnApplySystemWindowInsets(Gravity.START, Gravity.END)
        binding.carModeToolbar.carModeToolbar.doOnApplySystemWindowInsets(Gravity.TOP)
        bottomButtons.carModeButtonStartFirst.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)
        bottomButtons.carModeButtonStartSecond.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)
        bottomButtons.carModeButtonEnd.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)

        // The callback is tied to viewLifecycleOwner, so it is removed when the view is destroyed
        // and the hardware back button goes through the same handleBack as the toolbar icon.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBack()
                }
            }
        )

        // Receives the choice from the Edit action sheet and turns it into a second confirmation
        // dialog. The 50 ms delay runs before any navigation.
        setFragmentResultListener(REVIEW_KEY) { _, bundle ->
            launchIfViewCreated {
                delay(50)
                // The safe casts give null for a missing or unexpected value, and that null falls
                // through to the else branch, which does nothing.
                when (bundle.getSerializable("RESULT_CHOICE") as? Choice as? ReviewChoices) {
                    ReviewChoices.RetakeAction -> {
                        // Unlike the Retake button shown when there is no capture, this dialog
                        // warns that every tag on the photo will be lost.
                        findNavController().navigateRequiringKey(
                            ActionToAlertDialogFragmentDirections.actionToAlertDialogFragment(
                                key = RETAKE_KEY,
                                title = R.string.fyu_theta_retake_capture,
                                message = R.string.fyu_dialog_all_tags_for_theta_will_be_lost,
                                positive = R.string.fyu_retake,
                                negative = R.string.fyu_cancel
                            )
                        )
                    }
                    ReviewChoices.DeleteAction -> {
                        findNavController().navigateRequiringKey(
                            ActionToAlertDialogFragmentDirections.actionToAlertDialogFragment(
                                key = DELETE_KEY,
                                title = R.string.fyu_theta_discard_capture,
                                message = R.string.fyu_theta_discard_loosing_progress,
                                positive = R.string.fyu_delete,
                                negative = R.string.fyu_cancel
                            )
                        )
                    }
                    else -> Unit
                }
            }
        }
        setFragmentResultListener(RETAKE_KEY) { key, bundle ->
            launchIfViewCreated {
                delay(50)
                // The default Int.MIN_VALUE equals neither RESULT_OK nor RESULT_CANCELED, so a
                // bundle without "result" is ignored.
                when (bundle.getInt("result", Int.MIN_VALUE)) {
                    Activity.RESULT_OK -> {
                        launchIfViewCreated {
                            // A confirmed retake opens the interior capture screen. The current
                            // capture stays untouched until that screen replaces it.
                            findNavController().navigateSafely(
                                PreviewInteriorDirections.actionToCaptureInteriorFragment()
                            )
                        }
                    }
                    Activity.RESULT_CANCELED -> Unit
                }
            }
        }
        setFragmentResultListener(DELETE_KEY) { key, bundle ->
            launchIfViewCreated {
                delay(50)
                when (bundle.getInt("result", Int.MIN_VALUE)) {
                    Activity.RESULT_OK -> {
                        launchIfViewCreated {
                            // The interior is deleted from the session before navigating, so the
                            // start screen sees a session without it.
                            viewModel.session.deleteInterior()
                            findNavController().navigateSafely(PreviewInteriorDirections.actionToCarModeStart())
                        }
                    }
                    Activity.RESULT_CANCELED -> Unit
                }
            }
        }
        setFragmentResultListener(DISCARD_KEY) { key, bundle ->
            launchIfViewCreated {
                delay(50)
                when (bundle.getInt("result", Int.MIN_VALUE)) {
                    Activity.RESULT_OK -> {
                        launchIfViewCreated {
                            // A confirmed discard simply navigates up, the same way back does when
                            // no confirmation is needed.
                            findNavController().navigateUp()
                        }
                    }
                    Activity.RESULT_CANCELED -> Unit
                }
            }
        }
    }

    /**
     * Builds the action sheet with Retake first and Delete second, and highlights Delete in the
     * theme's error colour. The answer comes back to the REVIEW_KEY listener.
     */
    private var editClickListener = View.OnClickListener {
        val choices = mutableListOf<Choice>(ReviewChoices.RetakeAction)
        choices.add(ReviewChoices.DeleteAction)
        findNavController().navigateRequiringKey(
            ActionToActionDialogFragmentDirections.actionToActionDialogFragment(
                key = REVIEW_KEY,
                items = choices as Serializable,
                action = ReviewChoices.DeleteAction,
                actionColor = requireContext().getThemeColor(R.attr.colorError)
            )
        )
    }

    /**
     * Each key must be the same in the navigateRequiringKey call that opens a dialog and in the
     * setFragmentResultListener that handles its answer. Otherwise the answer never reaches this
     * screen.
     */
    companion object {
        private const val REVIEW_KEY = "review"
        private const val RETAKE_KEY = "retake"
        private const val DISCARD_KEY = "discard"
        private const val DELETE_KEY = "delete"
    }
}
