/*
 * Shows one damage tag for review inside the car mode flow and ends every user choice with a move
 * back to the gallery or on to another tag screen. It plugs into BaseTagFragment by supplying its
 * toolbar, tag view, root layout and bottom buttons from view bindings, and by answering the base
 * class's save, confirm, cancel, edit and recapture callbacks. The session in the activity-scoped
 * CarModeFlowViewModel is shared state: saving writes the tag into it and confirming deletes the
 * tag from it. The sessionPath navigation argument is handed on to the edit and capture screens
 * and also resolves the tag file. setFullscreen switches the layout between an immersive full-size
 * tag view and a framed card placed below the toolbar.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.annotation.RestrictTo
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.MATCH_CONSTRAINT_SPREAD
import androidx.constraintlayout.widget.ConstraintSet.MATCH_CONSTRAINT_WRAP
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.constraintlayout.widget.ConstraintSet.WRAP_CONTENT
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.analytics.CarModeEvents
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeFragmentDamageTagPreviewBinding
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeMergeDamageTagPreviewBinding
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.sessionshare.session.entities.CaptureType
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeBottomButtonsBinding
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.taggingcapture.ui.BaseTagFragment
import com.beltevik.sdk.ext.taggingviewer.widget.TagView
import com.beltevik.sdk.ext.ui.applyConstraintSet
import com.beltevik.sdk.ext.ui.keyLine2
import com.beltevik.sdk.ext.ui.setOnProtectedSingleClickListener
import com.beltevik.sdk.ext.ui.toBackNavigationIcon
import com.beltevik.sdk.ext.ui.toCloseNavigationIcon
import com.beltevik.sdk.ext.ui.tintNavigationIcon
import com.beltevik.sdk.ext.utils.applyAutoTransition
import com.beltevik.sdk.ext.utils.asFileOrNull
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.hideKeyboard
import com.beltevik.sdk.ext.utils.showWithText
import com.beltevik.sdk.ext.utils.visible
import java.io.File
import proguard.KeepName

/**
 * Preview screen for a damage tag, from which it can be saved, edited,
 * captured again or discarded.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
class PreviewDamageTagFragment : BaseTagFragment(R.layout.carmode_fragment_damage_tag_preview) {

    /**
     * Holds sessionPath and fullscreenOnly; sessionPath is passed on to later screens and is
     * resolved by getTagFile.
     */
    private val args: PreviewDamageTagFragmentArgs by navArgs()

    private val binding by viewBinding(CarmodeFragmentDamageTagPreviewBinding::bind)

    /**
     * This is a getter, so each access binds again to binding.root. It must only be read while the
     * fragment's view exists.
     */
    private val mergeBinding get() = CarmodeMergeDamageTagPreviewBinding.bind(binding.root)

    /**
     * The bottom buttons come from the same root view, so the same rule about the view's lifetime
     * applies.
     */
    private val bottomButtonsBinding get() = FyuTaggingMergeBottomButtonsBinding.bind(binding.root)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // In review-only mode the end button only goes back, the first start button is disabled,
        // and tapping the tag toggles fullscreen.
        if (isReviewOnly) {
            endButton.setOnProtectedSingleClickListener {
                findNavController().navigateUp()
            }
            startFirstButton.isEnabled = false
            tagView.setOnClickListener { setFullscreen(!isFullscreen) }
        }

        // These labels are set after the mode branch, so they apply in review-only mode and in
        // normal mode alike.
        startFirstButton.showWithText(
            R.string.fyu_review
        )
        endButton.showWithText(
            R.string.fyu_save
        )
    }

    /**
     * Outside review-only mode the tap-to-toggle handler is attached here rather than in
     * onViewCreated. Either way, a tap on the tag view ends up toggling fullscreen.
     */
    override suspend fun initializeSelection() {
        if (!isReviewOnly) {
            tagView.setOnClickListener { setFullscreen(!isFullscreen) }
        }
    }

    /**
     * The session delete is called from inside launchIfViewCreated. The move to the gallery
     * happens only after that call returns.
     */
    override fun onTagConfirmed(tagWithData: TagWithData) {
        launchIfViewCreated {
            viewModel.session.deleteTag(tagWithData.tag)
            findNavController().navigateSafely(TagEditDirections.openCarModeGallery())
        }
    }

    /**
     * Fullscreen stretches the tag view to the parent, uses immersive colours, hides both buttons,
     * shows a close icon and clears the title. The other branch undoes each of these changes.
     */
    override fun setFullscreen(fullscreen: Boolean, animation: Boolean) {
        applyFullscreen(fullscreen)
        if (fullscreen) {
            // The new constraints are applied before applyAutoTransition is called, and the
            // transition runs only when animation is true.
            rootLayout.applyConstraintSet { it.run {
                connect(tagView.id, TOP, PARENT_ID, TOP)

                constrainWidth(tagView.id, ViewGroup.LayoutParams.MATCH_PARENT)
                constrainDefaultWidth(tagView.id, MATCH_CONSTRAINT_SPREAD)

                constrainHeight(tagView.id, ViewGroup.LayoutParams.MATCH_PARENT)
                constrainDefaultHeight(tagView.id, MATCH_CONSTRAINT_SPREAD)

                setMargin(tagView.id, START, 0)
                setMargin(tagView.id, END, 0)
            } }
            if (animation) tagView.applyAutoTransition()

            tagView.setEnforceFyuseViewAspectRatio(false)
            tagView.setBackgroundColor(requireContext().getThemeColor(R.attr.colorImmersiveBackground))
            tagView.defaultPlaceHolderColor =
                requireContext().getThemeColor(R.attr.colorImmersiveBackground)
            tagView.enableCardLook = false

            // Only tags whose type equals 4 get a bottom padding of three keyLine2 units; any
            // other tag gets zero, so no padding is left over from an earlier state.
            if (tagWithData.tag.type == 4) {
                tagView.setPadding(0, 0, 0, tagView.context.keyLine2() * 3)
            } else {
                tagView.setPadding(0, 0, 0, 0)
            }

            startFirstButton.gone()
            endButton.gone()

            toolbar.elevation = 1f
            toolbar.toCloseNavigationIcon()
            toolbar.tintNavigationIcon(R.attr.colorOnImmersiveBackground)
            toolbar.setTitle("")

            rootLayout.hideKeyboard()
        } else {
            rootLayout.applyConstraintSet { it.run {
                connect(tagView.id, TOP, toolbar.id, BOTTOM)

                // In the regular layout the width is 0, meaning it fills the constraints with
                // keyline_4 margins, and the height wraps. In the compact layout the width wraps
                // and the height of 0 fills the constraints.
                if (!isCompactLayout) {
                    constrainWidth(tagView.id, 0)
                    constrainHeight(tagView.id, WRAP_CONTENT)
                    constrainDefaultHeight(tagView.id, MATCH_CONSTRAINT_WRAP)

                    setMargin(
                        tagView.id,
                        START,
                        resources.getDimensionPixelSize(R.dimen.keyline_4)
                    )
                    setMargin(tagView.id, END, resources.getDimensionPixelSize(R.dimen.keyline_4))
                } else {
                    constrainWidth(tagView.id, WRAP_CONTENT)
                    constrainDefaultWidth(tagView.id, MATCH_CONSTRAINT_WRAP)

                    constrainHeight(tagView.id, 0)

                    setMargin(tagView.id, START, 0)
                    setMargin(tagView.id, END, 0)
                }
            } }
            if (animation) tagView.applyAutoTransition()

            // Restoring the aspect ratio, the transparent background and the card look brings back
            // the framed preview that fullscreen turned off.
            tagView.setEnforceFyuseViewAspectRatio(true)
            tagView.setBackgroundColor(Color.TRANSPARENT)
            tagView.defaultPlaceHolderColor =
                requireContext().getThemeColor(R.attr.colorPrimary)
            tagView.enableCardLook = true
            tagView.setPadding(0, 0, 0, 0)

            startFirstButton.visible()
            endButton.visible()

            toolbar.toBackNavigationIcon()
            toolbar.tintNavigationIcon(R.attr.colorPrimary)
            toolbar.setTitle(titleResId)
        }
    }

    /**
     * Unlike onTagConfirmed, cancelling does not change the session; it only returns to the
     * gallery.
     */
    override fun onTagCancelled(tagWithData: TagWithData) {
        findNavController().navigateSafely(TagEditDirections.openCarModeGallery())
    }

    /**
     * Passes the tag together with the session path, so the placement screen works on the same
     * session.
     */
    override fun onTagEdit(tagWithData: TagWithData) {
        navigateSafely(
            findNavController(),
            TagEditDirections.toPlaceTag(tagWithData, args.sessionPath)
        )
    }

    override val startFirstButton: Button
        get() = bottomButtonsBinding.carModeButtonStartFirst

    override val startSecondButton: Button
        get() = bottomButtonsBinding.carModeButtonStartSecond

    override val endButton: Button
        get() = bottomButtonsBinding.carModeButtonEnd

    /**
     * A captureSource of "CAPTURE_TAG_PHOTO" goes to photo capture. Every other value, including
     * "CAPTURE_TAG_FYUSE", goes to fyuse capture.
     */
    override fun navigateToCapture(tagWithData: TagWithData) {
        navigateSafely(
            findNavController(),
            direction = when (tagWithData.tag.captureSource) {
                "CAPTURE_TAG_PHOTO" -> TagEditDirections.toCapturePhotoTag(
                    tagWithData,
                    args.sessionPath
                )
                "CAPTURE_TAG_FYUSE" -> TagEditDirections.toCaptureFyuseTag(
                    tagWithData,
                    args.sessionPath
                )
                else -> TagEditDirections.toCaptureFyuseTag(tagWithData, args.sessionPath)
            }
        )
    }

    /**
     * Reports the session event first. It then fetches or creates the exterior damage capture with
     * refreshCaptures set to true, and only then saves the tag under that capture's id. The save
     * needs the capture id, so this order has to be kept.
     */
    override fun onTagSaved(tagWithData: TagWithData) {
        launchIfViewCreated {
            CarModeEvents.reportSessionCap(viewModel.session, "dtag")

            val session = viewModel.session
            val capture =
                session.getCaptureOrCreate(
                    CaptureType.EXTERIOR_DAMAGE,
                    refreshCaptures = true
                )

            session.saveTagData(capture.id, tagWithData)

            findNavController().navigateSafely(TagEditDirections.openCarModeGallery())
        }
    }

    /**
     * The toolbar title is the same string as the first start button's label.
     */
    override val titleResId: Int
        get() = R.string.fyu_review

    override val rootLayout: ConstraintLayout
        get() = binding.root

    /**
     * Discarding is done through the confirm and cancel callbacks rather than a delete action.
     */
    override val isDeleteAllowed: Boolean
        get() = false

    override val tagView: TagView
        get() = mergeBinding.carModeTagPreview

    override val toolbar: Toolbar
        get() = binding.carModeToolbar.carModeToolbar

    /**
     * The fullscreenOnly navigation argument decides whether the screen is treated as a capture
     * review.
     */
    override val isCaptureReview: Boolean
        get() = args.fullscreenOnly

    /**
     * Mirrors the view model's preview-only flag rather than checking the session directly.
     */
    override val isSessionReady: Boolean
        get() = viewModel.isPreviewOnly

    /**
     * Scoped to the activity, so this fragment and the gallery and capture screens work on one
     * shared session. The factory is built from the activity's intent.
     */
    private val viewModel: CarModeFlowViewModel by activityViewModels {
        SessionViewModelFactory(this, requireActivity().intent)
    }

    /**
     * Throws a RuntimeException when sessionPath cannot be resolved to a file, so callers never
     * get a null file.
     */
    override fun getTagFile(): File {
        return args.sessionPath.asFileOrNull(false) ?: throw RuntimeException("Missing required path")
    }
}
