/*
 * Shows a saved capture session and lets the user review, publish, save or delete it. When the
 * session has a main capture file, the fyuse viewer is shown with clickable tags; otherwise a
 * looping ViewPager2 of static tag images is shown. State is split between the activity-scoped
 * CarModeViewModel, which holds the session, the upload status LiveData and the active share, and
 * the fragment's own fullscreenState flag, which decides what back does. The upload status codes
 * drive the progress views and the bottom buttons. Dialogs are opened by request key and answered
 * through fragment result listeners registered in onViewCreated.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RestrictTo
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ShareCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.rendering.AutoFitMode
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.list.StaticImageAdapter
import com.beltevik.sdk.ext.carmodeflow.overlay2.TagTextOverlay
import com.beltevik.sdk.ext.carmodeflow.analytics.CarModeEvents
import com.beltevik.sdk.ext.carmodeflow.core.util.MarginItemDecoration
import com.beltevik.sdk.ext.carmodeflow.damagetags.PreviewProvider
import com.beltevik.sdk.ext.carmodeflow.core.util.addMarginItemDecoration
import com.beltevik.sdk.ext.carmodeflow.damagetags.displayName
import com.beltevik.sdk.ext.carmodeflow.damagetags.loadTagFiles
import com.beltevik.sdk.ext.carmodeflow.core.util.navigateToSummary
import com.beltevik.sdk.ext.carmodeflow.core.util.removeItemDecorations
import com.beltevik.sdk.ext.carmodeflow.core.viewmodel.CarModeViewModel
import com.beltevik.sdk.ext.carmodeflow.core.viewmodel.CarModeViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeFragmentPreviewBinding
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeMergeFyusePreviewBinding
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeMergeUploadProgressBinding
import com.beltevik.sdk.ext.carmodeflow.internal.model.ChoiceOption
import com.beltevik.sdk.ext.carmodeflow.share.CarSessionShare
import com.beltevik.sdk.ext.sessionshare.session.createSessionStore as collectTags
import com.beltevik.sdk.ext.sessionshare.session.findMatchingTag as findTagByLabel
import com.beltevik.sdk.ext.sessionshare.share.SessionShare
import com.beltevik.sdk.ext.taggingcapture.ChoiceDialogFragment
import com.beltevik.sdk.ext.taggingcapture.ConfirmDialogFragment
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeBottomButtonsBinding
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice
import com.beltevik.sdk.ext.taggingcapture.internal.util.applyLayoutMode as animateFullscreenTransition
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateRequiringKey as showDialog
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.ui.animateVisibleTag
import com.beltevik.sdk.ext.ui.applyCardLook
import com.beltevik.sdk.ext.ui.applyConstraintSet
import com.beltevik.sdk.ext.ui.applyLightEdgeSystemUi
import com.beltevik.sdk.ext.ui.doOnApplyMarginSystemWindowInsets
import com.beltevik.sdk.ext.ui.doOnApplySystemWindowInsets
import com.beltevik.sdk.ext.ui.ellipsizeStart
import com.beltevik.sdk.ext.ui.getEllipsizedString
import com.beltevik.sdk.ext.ui.isLandscape
import com.beltevik.sdk.ext.ui.markVisible
import com.beltevik.sdk.ext.ui.showWith
import com.beltevik.sdk.ext.ui.tintNavigationIcon
import com.beltevik.sdk.ext.ui.toCloseNavigationIcon
import com.beltevik.sdk.ext.utils.ScreenLog
import com.beltevik.sdk.ext.utils.animateBetweenColors
import com.beltevik.sdk.ext.utils.animateGone
import com.beltevik.sdk.ext.utils.animateVisible
import com.beltevik.sdk.ext.utils.copyToClipboard
import com.beltevik.sdk.ext.utils.getSupportFloat
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.invisible
import com.beltevik.sdk.ext.utils.resetCompoundDrawables
import com.beltevik.sdk.ext.utils.setTextResetCompound
import com.beltevik.sdk.ext.utils.setTextWithCompound
import com.beltevik.sdk.ext.utils.shortAnimation
import com.beltevik.sdk.ext.utils.visible
import com.beltevik.sdk.processor.FyuseQuality
import com.beltevik.sdk.share.exception.FyuseShareException
import com.beltevik.sdk.viewer.FyuseException
import com.beltevik.sdk.viewer.FyuseViewer
import com.beltevik.sdk.viewer.RequestListener
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import com.beltevik.sdk.viewer.internal.view.AspectRatioSizeListener as DefaultAspectRatioController
import com.beltevik.sdk.viewer.listener.OnTagClickListener
import com.beltevik.sdk.viewer.request.target.Target
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import proguard.KeepName

/**
 * Shows the preview of a session: the fyuse of the main capture when there is one,
 * otherwise a pager of the static tag images.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
open class PreviewFragment :
    Fragment(R.layout.carmode_fragment_preview) {

    /**
     * Navigation arguments; only fyuseFullscreen is read here, and it forces preview-only mode
     * through isPreviewOnly.
     */
    private val args: PreviewFragmentArgs by navArgs()
    /**
     * Written only by updateFullscreen, so both the fyuse and the static-pager paths keep it
     * current; handleBack, noTagClick and the pager item click read it.
     */
    private var fullscreenState: Boolean = false

    /**
     * Scoped to the activity, so the session, status LiveData and sessionShare outlive this
     * fragment and are shared with the flow's other screens; the factory receives the activity's
     * launch intent.
     */
    protected val viewModel: CarModeViewModel by activityViewModels {
        CarModeViewModelFactory(this, requireActivity().intent)
    }
    /**
     * The flow's processing state, shared like the other screens': a result posted there (the
     * checklist's refresh) loads the fyuse here. The factory receives viewModel, so the
     * CarModeViewModel is created before this one on first access.
     */
    private val processViewModel by activityViewModels<ProcessViewModel> { ProcessViewModelFactory(this, viewModel) }

    /**
     * Non-null only while a FyuseViewer load started by loadFyuse is running; both listener
     * callbacks clear it, so a later processing result can load again.
     */
    private var target: Target? = null

    protected val binding by viewBinding(CarmodeFragmentPreviewBinding::bind)

    private fun isLandscapeMode(): Boolean = requireActivity().isLandscape()

    /**
     * Rebinds the merged layout against the root view on every access; the merged views live
     * inside binding.root, so each access finds the same view instances.
     */
    private val mergeFyuseBinding: CarmodeMergeFyusePreviewBinding get() {
        return CarmodeMergeFyusePreviewBinding.bind(binding.root)
    }

    private val bottomButtonsBinding get() = FyuTaggingMergeBottomButtonsBinding.bind(binding.root)

    private val uploadProgressBinding get() = CarmodeMergeUploadProgressBinding.bind(binding.root)

    /**
     * True when the view model is in preview-only mode or the navigation argument asks for a
     * fullscreen fyuse; in that mode controls are hidden and back only navigates up.
     */
    private val isPreviewOnly: Boolean get() = viewModel.isPreviewOnly || args.fyuseFullscreen

    /**
     * Read from the session on every access; a non-null id here or in sessionId selects the
     * published branch in updateButtons and adds web options to the review menu.
     */
    protected val fyuseId: String? get() = viewModel.session.getFyuseId()

    protected val sessionId: String? get() = viewModel.session.getSessionId()

    protected val isCarInspection: Boolean get() = viewModel.isCarInspection

    protected val canSkipCapture: Boolean get() = viewModel.canSkipCapture()

    /**
     * Switches the fyuse viewer between fullscreen and card mode: first the shared transition
     * animation, then viewer fit, aspect and background, then one constraint set for the new
     * layout, and finally the chrome via updateFullscreen.
     */
    private fun setFullscreen(fullscreen: Boolean) {
        binding.root.animateFullscreenTransition(
            mergeFyuseBinding.carModeFyuseMainPreview,
            fullscreen,
            R.id.carMode_uploadProgressText
        )
        // Built by one of the branches below and applied once after the viewer has been
        // configured.
        val constraints: (ConstraintSet) -> Unit
        if (fullscreen) {
            mergeFyuseBinding.carModeFyuseMainPreview.setAutoFitting(AutoFitMode.ZOOM_TO_FIT)
            // Without aspect-ratio enforcement the viewer fills the zero-margin constraints on the
            // immersive background instead of keeping the capture's proportions.
            mergeFyuseBinding.carModeFyuseMainPreview.setEnforceAspectRatio(false)
            mergeFyuseBinding.carModeFyuseMainPreview.setFyuseBackgroundColor(
                requireContext().getThemeColor(R.attr.colorImmersiveBackground)
            )
            constraints = { set ->
                set.constrainWidth(R.id.carMode_fyuseMainPreview, ConstraintSet.MATCH_CONSTRAINT)
                set.constrainHeight(R.id.carMode_fyuseMainPreview, ConstraintSet.MATCH_CONSTRAINT)
                set.setMargin(R.id.carMode_fyuseMainPreview, ConstraintSet.START, 0)
                set.setMargin(R.id.carMode_fyuseMainPreview, ConstraintSet.END, 0)
            }
        } else {
            mergeFyuseBinding.carModeFyuseMainPreview.setAutoFitting(AutoFitMode.ZOOM_TO_FIT)
            // In card mode the aspect ratio is enforced again, so the wrapped dimension is derived
            // from the filled one.
            mergeFyuseBinding.carModeFyuseMainPreview.setEnforceAspectRatio(true)
            mergeFyuseBinding.carModeFyuseMainPreview.setFyuseBackgroundColor(
                requireContext().getThemeColor(R.attr.backgroundColor)
            )
            constraints = { set ->
                if (!isLandscapeMode()) {
                    set.constrainWidth(R.id.carMode_fyuseMainPreview, ConstraintSet.MATCH_CONSTRAINT)
                    set.constrainHeight(R.id.carMode_fyuseMainPreview, ConstraintSet.WRAP_CONTENT)
                    set.setMargin(
                        R.id.carMode_fyuseMainPreview,
                        ConstraintSet.START,
                        resources.getDimensionPixelSize(R.dimen.keyline_4)
                    )
                    set.setMargin(
                        R.id.carMode_fyuseMainPreview,
                        ConstraintSet.END,
                        resources.getDimensionPixelSize(R.dimen.keyline_4)
                    )
                } else {
                    set.constrainWidth(R.id.carMode_fyuseMainPreview, ConstraintSet.WRAP_CONTENT)
                    set.constrainHeight(R.id.carMode_fyuseMainPreview, ConstraintSet.MATCH_CONSTRAINT)
                    set.setMargin(R.id.carMode_fyuseMainPreview, ConstraintSet.START, 0)
                    set.setMargin(R.id.carMode_fyuseMainPreview, ConstraintSet.END, 0)
                }
            }
        }
        // Applies the chosen set to the root ConstraintLayout, replacing whatever size and margins
        // the previous mode left on the preview view.
        binding.root.applyConstraintSet(constraints)
        // Runs after the layout change so fullscreenState and the toolbar, buttons and background
        // match the new mode.
        updateFullscreen(fullscreen)
    }

    /**
     * Back is handled in priority order. Fullscreen is left first, unless the screen is
     * preview-only. Otherwise the session is closed, possibly after a confirm dialog. Preview-only
     * screens simply navigate up. Example: in fullscreen, not preview-only, one back press returns
     * to card mode; a second press finishes the session.
     */
    private fun handleBack() {
        when {
            fullscreenState && !isPreviewOnly ->
                if (viewModel.session.getMainCaptureFile() != null) {
                    setFullscreen(false)
                } else {
                    setStaticFullscreen(false)
                }

            !isPreviewOnly ->
                when {
                    // Asks for confirmation only when cancelling deletes the session, the session
                    // is not ready and publishing is off; OK on that dialog leads to a new 360
                    // capture through NEW_SESSION_RESULT.
                    viewModel.isDeleteOnCancel
                        && !viewModel.isSessionReady
                        && !viewModel.isPublishingEnabled ->
                        findNavController().showDialog(
                            ConfirmDialogFragment.newInstance(
                                NEW_SESSION_RESULT,
                                R.string.fyu_dialog_start_new_session,
                                R.string.fyu_dialog_loosing_progress,
                                R.string.fyu_delete,
                                R.string.fyu_cancel
                            )
                        )

                    else -> finishSession()
                }

            else -> findNavController().navigateUp()
        }
    }

    /**
     * Fullscreen for the static image pager. It removes page margins and swiping, hides the dot
     * indicator and notifies only the current page with a "fullscreen" or "normal" payload, so the
     * adapter can rebind that single page. Nothing is notified while the pager has no adapter.
     */
    private fun setStaticFullscreen(fullscreen: Boolean) {
        binding.root.animateFullscreenTransition(
            binding.carModeStaticImagePager,
            fullscreen,
            R.id.carMode_staticImagePagerIndicator,
            false
        )
        when {
            fullscreen -> {
                binding.carModeStaticImagePagerIndicator.gone()
                binding.carModeStaticImagePager.setPageTransformer(MarginPageTransformer(0))
                // Existing decorations are removed before one is added, so repeated toggles do not
                // stack margins.
                binding.carModeStaticImagePager.removeItemDecorations()
                binding.carModeStaticImagePager.addMarginItemDecoration(MarginItemDecoration(0))
                // Swiping is off in fullscreen, so the current image stays until fullscreen is
                // left through back.
                binding.carModeStaticImagePager.isUserInputEnabled = false
                binding.carModeStaticImagePager.adapter?.apply {
                    notifyItemChanged(
                        binding.carModeStaticImagePager.currentItem,
                        "fullscreen"
                    )
                }
            }
            else -> {
                binding.carModeStaticImagePagerIndicator.animateVisible()
                binding.carModeStaticImagePager.removeItemDecorations()
                binding.carModeStaticImagePager.addMarginItemDecoration(
                    MarginItemDecoration(resources.getDimensionPixelSize(R.dimen.keyline_4))
                )
                binding.carModeStaticImagePager.isUserInputEnabled = true
                binding.carModeStaticImagePager.adapter?.apply {
                    notifyItemChanged(
                        binding.carModeStaticImagePager.currentItem,
                        "normal"
                    )
                }
            }
        }
        updateFullscreen(fullscreen)
    }

    private fun updateCloseIcon() {
        val toolbar = binding.carModeToolbar.carModeToolbar
        toolbar.toCloseNavigationIcon()
    }

    /**
     * Records the mode and toggles the surrounding chrome. Fullscreen hides every bottom button
     * and the upload views, clears the title and animates to the immersive background. Card mode
     * brings the controls back with animateVisibleTag, restores the session display name and
     * animates back to colorBackground.
     */
    private fun updateFullscreen(fullscreen: Boolean) {
        fullscreenState = fullscreen
        if (fullscreen) {
            bottomButtonsBinding.carModeButtonStartFirst.animateGone()
            bottomButtonsBinding.carModeButtonStartSecond.animateGone()
            bottomButtonsBinding.carModeButtonEnd.animateGone()
            // The upload views are marked with markVisible(true) before they are hidden; the
            // card-mode branch restores all controls through animateVisibleTag.
            uploadProgressBinding.carModeUploadProgress.markVisible(true)
            uploadProgressBinding.carModeUploadProgress.animateGone()
            uploadProgressBinding.carModeUploadProgressText.markVisible(true)
            uploadProgressBinding.carModeUploadProgressText.invisible()
            binding.carModeToolbar.carModeToolbar.title = ""
            updateCloseIcon()
            // The navigation icon tint follows the background: colorOnImmersiveBackground here,
            // colorOnBackground in card mode.
            binding.carModeToolbar.carModeToolbar
                .tintNavigationIcon(R.attr.colorOnImmersiveBackground)
            binding.root.animateBetweenColors(
                requireContext().getThemeColor(
                    android.R.attr.colorBackground
                ),
                requireContext().getThemeColor(R.attr.colorImmersiveBackground)
            )
        } else {
            bottomButtonsBinding.carModeButtonStartFirst.animateVisibleTag()
            bottomButtonsBinding.carModeButtonStartSecond.animateVisibleTag()
            bottomButtonsBinding.carModeButtonEnd.animateVisibleTag()
            uploadProgressBinding.carModeUploadProgress.animateVisibleTag()
            uploadProgressBinding.carModeUploadProgressText.animateVisibleTag()
            // The name is ellipsized at its start, so the end of a long session name stays
            // visible.
            binding.carModeToolbar.carModeToolbar.title = viewModel.session.displayName
            binding.carModeToolbar.carModeToolbar.ellipsizeStart()
            updateCloseIcon()
            binding.carModeToolbar.carModeToolbar
                .tintNavigationIcon(R.attr.colorOnBackground)
            binding.root.animateBetweenColors(
                requireContext().getThemeColor(R.attr.colorImmersiveBackground),
                requireContext().getThemeColor(android.R.attr.colorBackground)
            )
        }
    }

    /**
     * Builds the media area once, after the entry delay in onViewCreated: either the fyuse viewer
     * with tag clicks or the static pager with its adapter and indicator. It then sets the first
     * bottom button and the other buttons, and starts observing upload status unless the screen is
     * preview-only.
     */
    private fun setupMedia() {
        val session = viewModel.session
        if (session.getMainCaptureFile() != null) {
            mergeFyuseBinding.carModeFyuseMainPreview.setTagClickListener(object : OnTagClickListener {
                override fun onTagClick(tracker: Tag2DTracker) {
                    // Reads viewModel.session again at click time rather than reusing the session
                    // captured by setupMedia, so the tag lookup uses the current session.
                    val currentSession = viewModel.session
                    val tagWithData = currentSession.getMainCaptureTags().findTagByLabel(
                        tracker.tag()
                    )
                    // A tracker whose tag matches no tag in the main capture is ignored.
                    if (tagWithData != null) {
                        // Opens the tag preview with the matched tag, the session folder path and
                        // the current preview-only flag.
                        findNavController().navigateSafely(
                            PreviewFragmentDirections.actionToPreviewTag(
                                tagWithData,
                                currentSession.directory.absolutePath,
                                isPreviewOnly
                            )
                        )
                    }
                }

                override fun noTagClick() {
                    // A tap outside any tag only enters fullscreen; leaving it goes through
                    // handleBack.
                    if (!fullscreenState) {
                        setFullscreen(!fullscreenState)
                    }
                }
            })
            launchIfViewCreated(Dispatchers.Main) {
                // Tags are bound on the main dispatcher once the view exists; true is passed as
                // the second bindTags argument, as refreshTags also does.
                mergeFyuseBinding.carModeFyuseMainPreview.bindTags(session.collectTags(), true)
            }
        } else {
            val adapter = StaticImageAdapter()
            // A tap on the page already shown enters fullscreen; a tap on a neighbouring visible
            // page scrolls to it with animation instead.
            adapter.itemClickListener = { position ->
                if (position == binding.carModeStaticImagePager.currentItem) {
                    if (!fullscreenState) {
                        setStaticFullscreen(!fullscreenState)
                    }
                } else {
                    binding.carModeStaticImagePager.setCurrentItem(position, true)
                }
            }
            binding.carModeStaticImagePager.apply {
                registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        // Pager positions are mapped to entry indexes, because the adapter's
                        // positions differ from its entry list.
                        val pos = adapter.toEntryIndex(position)
                        // The indicator is updated only when it has a dot for the index, which
                        // also covers the time before loadTagFiles has set the dot count.
                        if (binding.carModeStaticImagePagerIndicator.numberOfDots > pos) {
                            binding.carModeStaticImagePagerIndicator.selectPage(
                                adapter.toEntryIndex(pos),
                                true
                            )
                        }
                        val data = adapter.getEntry(pos).data
                            .staticPhoto
                        // The selected entry becomes viewModel.currentTag only when it carries a
                        // static photo.
                        if (data != null) {
                            viewModel.currentTag = data
                        }
                    }
                })
                orientation = ViewPager2.ORIENTATION_HORIZONTAL
                // Keeps three pages on each side attached, so neighbouring images are ready while
                // swiping.
                offscreenPageLimit = 3
                this.adapter = adapter
                animateVisible()
            }
            binding.carModeStaticImagePagerIndicator.animateVisible()

            // Replaces any decoration with a keyline_4 margin between pages.
            binding.carModeStaticImagePager.removeItemDecorations()
            binding.carModeStaticImagePager.addItemDecoration(
                MarginItemDecoration(resources.getDimensionPixelSize(R.dimen.keyline_4))
            )
            // Dots that are not selected use colorOnBackground with the disabled-emphasis alpha
            // scaled to 0–255 and truncated by toInt; for example a factor of 0.5 gives 127.
            binding.carModeStaticImagePagerIndicator.unselectedDotColor = (
                ColorUtils.setAlphaComponent(
                    requireContext().getThemeColor(
                        R.attr.colorOnBackground
                    ),
                    (
                        requireContext().resources.getSupportFloat(
                            R.dimen.alpha_emphasis_disabled
                        ) * 255
                        ).toInt()
                )
            )
            // Tag files are loaded in a coroutine; the entries and the dot count are set before
            // the first page is chosen.
            launchIfViewCreated {
                val items = session.loadTagFiles()
                adapter.entries = items
                binding.carModeStaticImagePagerIndicator.numberOfDots = items.size
                val override = viewModel.tagOverride
                // A pending tag override opens on that photo's page; otherwise the pager starts at
                // adapter.loopedCount. Both jumps pass false, so no scroll animation runs.
                if (override != null) {
                    binding.carModeStaticImagePager.setCurrentItem(adapter.indexOfPhoto(override), false)
                } else {
                    binding.carModeStaticImagePager.setCurrentItem(adapter.loopedCount, false)
                }
            }
        }
        // With no main capture, no tags and no car inspection, there is nothing to review, so the
        // first button offers a new 360 capture instead of the review menu.
        if (viewModel.session.getMainCaptureFile() == null &&
            viewModel.session.getTagCount() == 0 && !isCarInspection
        ) {
            bottomButtonsBinding.carModeButtonStartFirst.showWith(
                R.string.fyu_capture_again,
                onClickListener = View.OnClickListener {
                    launchIfViewCreated {
                        findNavController().navigateSafely(
                            CarModeFlowDirections.actionToCapture360()
                        )
                    }
                }
            )
        } else {
            // Goes through the open reviewClickListener getter, so a subclass can replace the
            // review action.
            bottomButtonsBinding.carModeButtonStartFirst.showWith(
                R.string.fyu_review,
                onClickListener = reviewClickListener
            )
        }
        updateButtons()
        // The status observer is tied to viewLifecycleOwner; preview-only screens never observe
        // status, so their hidden controls are not changed by upload events.
        if (!isPreviewOnly) {
            viewModel.statusLiveData.observe(viewLifecycleOwner, uploadStatusObserver)
        }
    }

    /**
     * Navigates to the summary first, then reports recording done only if the session was not
     * already ready.
     */
    private fun finishSession() {
        navigateToSummary(viewModel)
        if (!viewModel.isSessionReady) {
            CarModeEvents.reportRecordingDone()
        }
    }

    /**
     * Hides both start buttons, the end button and the upload views; preview-only mode calls it on
     * entry and again at the end of updateButtons.
     */
    private fun hideAllControls() {
        bottomButtonsBinding.carModeButtonStartFirst.animateGone()
        bottomButtonsBinding.carModeButtonStartSecond.animateGone()
        bottomButtonsBinding.carModeButtonEnd.animateGone()
        uploadProgressBinding.carModeUploadProgress.animateGone()
        uploadProgressBinding.carModeUploadProgressText.animateGone()
    }

    /**
     * Loads the main capture with its tags into the viewer. Calls made while an earlier load is
     * still running are ignored. On success the target is cleared and the session's tags are
     * rebound; on failure the target is only cleared.
     */
    private fun loadFyuse() {
        if (target != null) {
            return
        }
        target = FyuseViewer.with(requireContext()).load(viewModel.session.getMainCaptureFile())
            .loadTags(true)
            .listener(object : RequestListener {
                override fun onProgress(progress: Int) {
                    // Not used
                }

                override fun onResourceReady(model: Any?): Boolean {
                    target = null
                    refreshTags()
                    return false
                }

                override fun onLoadFailed(e: FyuseException?, model: Any?): Boolean {
                    target = null
                    return false
                }
            })
            .into(mergeFyuseBinding.carModeFyuseMainPreview)
        // The fade-in runs only while the fragment still has a view.
        if (view != null) {
            mergeFyuseBinding.carModeFyuseMainPreview.animateVisible()
        }
    }

    /**
     * Sets the end button and status text from the publishing state. Example: publishing on, a
     * fyuseId present, not a car inspection, a dirty session, the config flag false and no
     * matching section lead to "update", the alert text and an enabled button. A clean session
     * shows "published" and leaves the button disabled.
     */
    private fun updateButtons() {
        // The start buttons are re-enabled here because the status observer disables them while an
        // upload runs.
        bottomButtonsBinding.carModeButtonStartFirst.isEnabled = true
        bottomButtonsBinding.carModeButtonStartSecond.isEnabled = true
        if (viewModel.isPublishingEnabled) {
            bottomButtonsBinding.carModeButtonEnd.showWith(
                R.string.fyu_publish,
                onClickListener = publishClickListener
            )
            // Publishing is allowed only when the view model reports no matching section; each
            // branch that can enable the button uses this value.
            val canPublish = !viewModel.hasMatchingSection
            var enabled = false
            when {
                fyuseId != null || sessionId != null -> {
                    if (isCarInspection) {
                        uploadProgressBinding.carModeUploadProgressText.setTextWithCompound(
                            R.string.fyu_published,
                            compoundStart = AppCompatResources.getDrawable(
                                requireContext(),
                                R.drawable.cm_ico_published
                            )
                        )
                        // A car inspection that already has an id shows the published state and
                        // hides the end button.
                        bottomButtonsBinding.carModeButtonEnd.animateGone()
                    } else if (!viewModel.session.isDirty()) {
                        uploadProgressBinding.carModeUploadProgressText.setTextWithCompound(
                            R.string.fyu_published,
                            compoundStart = AppCompatResources.getDrawable(
                                requireContext(),
                                R.drawable.cm_ico_published
                            )
                        )
                        bottomButtonsBinding.carModeButtonEnd.setText(R.string.fyu_update)
                    } else {
                        bottomButtonsBinding.carModeButtonEnd.setText(R.string.fyu_update)
                        // Reads a boolean from FyuseSDK's config, defaulting to false; when true,
                        // unpublished changes are reported without the alert icon and the button
                        // stays disabled.
                        if (FyuseSDK.getConfig()
                            .getBoolean("458ac90312c7a361876a9034d982c42b", false)
                        ) {
                            uploadProgressBinding.carModeUploadProgressText.setTextWithCompound(
                                R.string.fyu_unpublished_changes_disabled
                            )
                        } else {
                            uploadProgressBinding.carModeUploadProgressText.setTextWithCompound(
                                R.string.fyu_unpublished_changes,
                                compoundStart = AppCompatResources.getDrawable(
                                    requireContext(),
                                    R.drawable.fyu_ico_alert
                                )
                            )
                            enabled = canPublish
                        }
                    }
                }
                else -> {
                    // With neither id, nothing has been published, so the status line is hidden
                    // and only canPublish decides.
                    uploadProgressBinding.carModeUploadProgressText.invisible()
                    enabled = canPublish
                }
            }
            bottomButtonsBinding.carModeButtonEnd.isEnabled = enabled
        } else {
            bottomButtonsBinding.carModeButtonEnd.showWith(
                R.string.fyu_save,
                onClickListener = saveClickListener
            )
        }
        // Runs after the buttons have been set up, so preview-only mode ends with every control
        // hidden.
        if (isPreviewOnly) {
            hideAllControls()
        }
    }

    // Status -2: ready to publish, -1: publishing started
    private val publishClickListener = View.OnClickListener {
        // A new upload starts only when no share is active and the status is -2. In every other
        // case, including a running upload whose end button reads cancel, the cancel-upload
        // confirm is shown instead.
        if (viewModel.sessionShare == null &&
            viewModel.statusLiveData.value == -2
        ) {
            val session = viewModel.session
            // The viewer's click listener is removed and the viewer leaves fullscreen before the
            // upload starts.
            mergeFyuseBinding.carModeFyuseMainPreview.setOnClickListener(null)
            setFullscreen(false)
            try {
                // Posted before the share is built. If build or startUpload throws, -2 is posted
                // right after, and LiveData may deliver only the last posted value, so the
                // observer can see -2 alone.
                viewModel.statusLiveData.postValue(-1)
                val share = CarSessionShare.Builder(
                    session.directory
                )
                    .withUploadListener(viewModel.uploadListener)
                    .withUploadQuality(if (viewModel.isCaptureHighRes) FyuseQuality.QUALITY_UNCHANGED else null)
                    .build()
                // Stored in the view model, so the share outlives this fragment and blocks a
                // second upload through the check above.
                viewModel.sessionShare = share
                share.startUpload()
            } catch (e: FyuseShareException) {
                viewModel.statusLiveData.postValue(-2)
                DLog.error("PreviewController", "Can not upload because of an exception", e)
                Toast.makeText(requireContext(), R.string.fyu_generic_issue, Toast.LENGTH_LONG)
                    .show()
            }
        } else {
            findNavController().showDialog(
                ConfirmDialogFragment.newInstance(
                    CANCEL_UPLOAD_RESULT,
                    R.string.fyu_dialog_are_sure,
                    R.string.fyu_dialog_cancel_publish,
                    R.string.fyu_ok,
                    R.string.fyu_cancel
                )
            )
        }
    }

    /**
     * Builds the review menu. A car inspection only gets Capture again, and only when there is no
     * fyuseId and the capture can't be skipped. Other sessions get Capture again unless skipping
     * is allowed, View on web when either id exists and Copy embed code when a fyuseId exists.
     * Delete is always added last. Example: not an inspection, skipping not allowed, fyuseId set:
     * Capture again, View on web, Copy embed code, Delete.
     */
    private val moreOptionsListener = View.OnClickListener {
        val choices = ArrayList<Choice>()
        when {
            isCarInspection -> {
                if (fyuseId == null && !canSkipCapture) {
                    choices.add(ChoiceOption.CaptureAgainOption)
                }
            }
            else -> {
                if (!canSkipCapture) {
                    choices.add(ChoiceOption.CaptureAgainOption)
                }
                if (fyuseId != null || sessionId != null) {
                    choices.add(ChoiceOption.ViewOnWebOption)
                }
                if (fyuseId != null) {
                    choices.add(ChoiceOption.CopyEmbedCodeOption)
                }
            }
        }
        choices.add(ChoiceOption.DeleteOption)
        showReviewChoices(choices)
    }

    /**
     * Runs finishSession inside launchIfViewCreated, tied to the fragment's view.
     */
    private val saveClickListener = View.OnClickListener {
        launchIfViewCreated {
            finishSession()
        }
    }

    open val reviewClickListener: View.OnClickListener get() = moreOptionsListener

    /**
     * Handles a choice from the review dialog. The two condition-report options are never added by
     * moreOptionsListener, but a subclass can offer them through showReviewChoices. A null choice
     * matches no branch and does nothing.
     */
    protected open fun onChoice(choice: Choice?) {
        when (choice) {
            ChoiceOption.CaptureAgainOption -> findNavController().navigateSafely(
                CarModeFlowDirections.actionToCapture360()
            )
            ChoiceOption.DeleteOption -> findNavController().showDialog(
                ConfirmDialogFragment.newInstance(
                    DELETE_SESSION_RESULT,
                    R.string.fyu_dialog_delete_session,
                    R.string.fyu_dialog_all_data_for_session_will_be_lost,
                    R.string.fyu_delete,
                    R.string.fyu_cancel
                )
            )
            ChoiceOption.ViewOnWebOption -> {
                // A missing or empty fyuseId falls back to the session viewer URL built from
                // sessionId; otherwise the fyuse page is built from baseUrl.
                val id = fyuseId
                if (id.isNullOrEmpty()) {
                    requireContext().startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                SessionShare.viewerUrl + sessionId
                            )
                        )
                    )
                } else {
                    requireContext().startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                SessionShare.baseUrl + id
                            )
                        )
                    )
                }
            }
            ChoiceOption.CopyEmbedCodeOption
            ->
                if (requireContext().copyToClipboard(
                        PreviewProvider.buildEmbedHtml(fyuseId ?: "")
                    )
                ) {
                    // -1 is Snackbar.LENGTH_SHORT, so the message is shown only when
                    // copyToClipboard reports success.
                    Snackbar.make(binding.root, R.string.fyu_copied_embed_code, -1)
                        .show()
                }

            ChoiceOption.ShareConditionReportOption ->
                fyuseId?.takeIf { it.isNotBlank() }?.let { fyuseId ->
                    ShareCompat.IntentBuilder.from(requireActivity())
                        .setChooserTitle(R.string.fyu_share_condition_report)
                        .setText(PreviewProvider.withSessionPrefix(fyuseId))
                        .setType("text/plain")
                        .startChooser()
                }
            ChoiceOption.ViewConditionReportOption ->
                fyuseId?.takeIf { it.isNotBlank() }?.let { fyuseId ->
                    try {
                        val report = PreviewProvider.withSessionPrefix(fyuseId)
                        // Shows the report URL in monospace and opens it only after the user
                        // confirms.
                        MaterialAlertDialogBuilder(requireActivity())
                            .setTitle(R.string.fyu_open_url)
                            .setMessage(report)
                            .setCancelable(true)
                            .setNegativeButton(
                                R.string.fyu_cancel
                            ) { _, _ -> }
                            .setPositiveButton(R.string.fyu_open) { _, _ ->
                                try {
                                    requireContext().startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW, Uri.parse(report)
                                        )
                                    )
                                } catch (e: ActivityNotFoundException) {
                                }
                            }.show().findViewById<TextView>(android.R.id.message)
                            ?.run { typeface = Typeface.MONOSPACE }
                    } catch (e: Exception) {
                    }
                }
        }
    }

    // Status -3: publishing failed, -2: ready to publish, -1: publishing started, else progress in percent
    private val uploadStatusObserver = Observer<Int?> { event ->
        when (event) {
            -3 -> findNavController().showDialog(
                ConfirmDialogFragment.newInstance(
                    PUBLISH_FAILED_RESULT,
                    R.string.fyu_error,
                    R.string.fyu_dialog_publish_failed,
                    R.string.fyu_ok,
                    R.string.fyu_cancel
                )
            )
            -2 -> {
                uploadProgressBinding.carModeUploadProgress.animateGone()
                updateButtons()
            }
            else -> {
                // -1 shows the spinner and the publishing text; any other value is a percentage,
                // so 42 hides the spinner and shows the text formatted with 42. In both cases the
                // start buttons are disabled and the end button reads cancel; its listener is
                // still publishClickListener, which then opens the cancel-upload confirm.
                if (event == -1) {
                    uploadProgressBinding.carModeUploadProgress.animateVisible()
                    uploadProgressBinding.carModeUploadProgressText.resetCompoundDrawables()
                    val progressText = uploadProgressBinding.carModeUploadProgressText
                    // The text is made visible at once rather than animated, so the publishing
                    // label appears together with the spinner.
                    progressText.text = progressText.context.getEllipsizedString(R.string.fyu_publishing)
                    progressText.visibility = View.VISIBLE
                } else {
                    uploadProgressBinding.carModeUploadProgress.animateGone()
                    uploadProgressBinding.carModeUploadProgressText
                        .animateVisible()
                    uploadProgressBinding.carModeUploadProgressText.setTextResetCompound(
                        R.string.fyu_publishing_percentage,
                        event
                    )
                }
                bottomButtonsBinding.carModeButtonStartFirst
                    .isEnabled = false
                bottomButtonsBinding.carModeButtonStartSecond
                    .isEnabled = false
                bottomButtonsBinding.carModeButtonEnd.setText(
                    R.string.fyu_cancel
                )
            }
        }
    }

    /**
     * The list is cast to Serializable for the dialog arguments; the Delete option and the theme's
     * colorError are passed to the dialog with it, and the picked choice comes back through
     * REVIEW_RESULT.
     */
    protected fun showReviewChoices(choices: List<Choice>) {
        findNavController().showDialog(
            ChoiceDialogFragment.newInstance(
                REVIEW_RESULT,
                choices as Serializable,
                ChoiceOption.DeleteOption,
                requireContext().getThemeColor(R.attr.colorError)
            )
        )
    }

    /**
     * Rebinds the session's tags on the viewer, but only when a main capture file exists;
     * loadFyuse calls it once the fyuse is ready.
     */
    fun refreshTags() {
        if (viewModel.session.getMainCaptureFile() != null) {
            mergeFyuseBinding.carModeFyuseMainPreview.bindTags(
                viewModel.session.collectTags(),
                true
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume, so the system bars match this screen after returning from
        // another screen or activity.
        requireActivity().applyLightEdgeSystemUi()
    }

    /**
     * Sets up the toolbar and viewer first and picks the initial mode. After one short animation
     * it builds the media and observes processing results, then applies insets, registers back
     * handling and the dialog result listeners.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ScreenLog.onScreenEvent("fd")
        super.onViewCreated(view, savedInstanceState)
        val session = viewModel.session
        viewModel.sessionSaved = true
        binding.carModeToolbar.carModeToolbar.visible()
        binding.carModeToolbar.carModeToolbar.setNavigationOnClickListener { handleBack() }
        updateCloseIcon()

        // The viewer starts transparent; loadFyuse fades it in once a load has begun.
        mergeFyuseBinding.carModeFyuseMainPreview.alpha = 0f
        mergeFyuseBinding.carModeFyuseMainPreview.applyCardLook()
        // Each tag is drawn with its label; the click handler matches the tracker's tag to the session's.
        mergeFyuseBinding.carModeFyuseMainPreview.setTagProducer { label, tracker: Tag2DTracker ->
            TagTextOverlay(label, tracker)
        }
        // DefaultAspectRatioController is the import alias of AspectRatioSizeListener.
        mergeFyuseBinding.carModeFyuseMainPreview.setAspectRatioController(DefaultAspectRatioController)

        // Preview-only screens open straight in the matching fullscreen with every control hidden;
        // other screens start in card mode.
        if (isPreviewOnly) {
            hideAllControls()
            if (session.getMainCaptureFile() != null) {
                setFullscreen(true)
            } else {
                setStaticFullscreen(true)
            }
        } else {
            updateFullscreen(false)
        }

        launchIfViewCreated {
            // Wait one short animation before setting up the media.
            delay(requireContext().resources.shortAnimation())
            setupMedia()
            // A success result loads the fyuse, which is ignored while a load is running; a
            // failure opens the error dialog; a null result does nothing.
            processViewModel.result.observe(
                viewLifecycleOwner
            ) { result: Result<Unit>? ->
                when {
                    result?.isSuccess == true -> loadFyuse()
                    result?.isFailure == true -> {
                        findNavController().showDialog(
                            ConfirmDialogFragment.newInstance(
                                LOAD_ERROR_RESULT,
                                R.string.fyu_error,
                                R.string.fyu_generic_issue,
                                R.string.fyu_ok
                            )
                        )
                        // A processing failure both shows the error dialog and reports to analytics.
                        // Closing the dialog leaves the screen through LOAD_ERROR_RESULT.
                        CarModeEvents.reportSessionCapLimit()
                    }
                }
            }
        }
        // Window insets pad the root on the start and end sides and the toolbar at the top, and
        // add bottom margins to the first start button and the end button.
        binding.root.doOnApplySystemWindowInsets(Gravity.START, Gravity.END)
        binding.carModeToolbar.carModeToolbar.doOnApplySystemWindowInsets(Gravity.TOP)
        bottomButtonsBinding.carModeButtonStartFirst.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)
        bottomButtonsBinding.carModeButtonEnd.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)
        // System back and the toolbar's navigation button both go through handleBack; the callback
        // is removed with the view's lifecycle.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBack()
                }
            }
        )
        // OK on the start-new-session confirm opens a new 360 capture.
        setFragmentResultListener(
            NEW_SESSION_RESULT,
            navigateToDialogResult {
                findNavController().navigateSafely(CarModeFlowDirections.actionToCapture360())
            }
        )
        // These listeners receive this fragment and reach it through the internal accessors below.
        setFragmentResultListener(CANCEL_UPLOAD_RESULT, CancelUploadResultListener(this, null, this))
        setFragmentResultListener(REVIEW_RESULT, ChoiceResultListener(this, this))
        // The session folder is deleted before the flow ends with code 6.
        setFragmentResultListener(DELETE_SESSION_RESULT, SessionResultListener(this, null, this))
        // A failed publish is retried on OK; Cancel resets the progress views and buttons just
        // like status -2.
        val resultListener: (String) -> Unit =
            {
                uploadProgressBinding.carModeUploadProgress.animateGone()
                updateButtons()
            }
        // resultListener does the same reset as status -2 in the upload observer.
        setFragmentResultListener(PUBLISH_FAILED_RESULT, RetryResultListener(this, resultListener, this))
        // OK on the load error dialog leaves the screen.
        setFragmentResultListener(
            LOAD_ERROR_RESULT,
            navigateToDialogResult {
                findNavController().navigateUp()
            }
        )
    }

    /**
     * A listener for an alert dialog's result: OK (-1) runs [onPositive] with the request key, 50 ms
     * after the result arrives; any other result does nothing.
     */
    private fun navigateToDialogResult(onPositive: (String) -> Unit): (String, Bundle) -> Unit = { key, bundle ->
        launchIfViewCreated {
            // The callback waits 50 ms after the result arrives, inside launchIfViewCreated.
            delay(50)
            // The Int.MIN_VALUE default never equals RESULT_OK (-1), so a bundle without a result
            // never runs onPositive.
            if (bundle.getInt("result", Int.MIN_VALUE) == Activity.RESULT_OK) onPositive(key)
        }
    }

    // What the dialog result listeners and updateThumbnail reach in this screen.
    internal fun viewmodel(): CarModeViewModel = viewModel

    /**
     * Returns the same activity-scoped instance this fragment observes in onViewCreated.
     */
    internal fun processViewModel(): ProcessViewModel = processViewModel

    internal fun carModeBinding(): CarmodeMergeFyusePreviewBinding = mergeFyuseBinding

    /**
     * Lets the review dialog's listener reach the open onChoice, so subclass overrides apply.
     */
    internal fun showChoice(choice: Choice?) = onChoice(choice)

    /** The fyuse is shown without its tags. */
    internal fun showNoTags() = mergeFyuseBinding.carModeFyuseMainPreview.bindTags(null, false)

    /** Publishes again after a failed upload, from the ready status (-2). */
    internal fun retry() {
        // Uses setValue rather than postValue, so publishClickListener sees -2 right away and its
        // status check passes.
        viewModel.statusLiveData.value = -2
        publishClickListener.onClick(view)
    }

    /**
     * Each key is both the request key a dialog is created with and the key of the matching
     * fragment result listener in onViewCreated, so the two must stay equal.
     */
    companion object {
        private const val NEW_SESSION_RESULT = "newSession"
        private const val CANCEL_UPLOAD_RESULT = "cancelUpload"
        private const val REVIEW_RESULT = "review"
        private const val DELETE_SESSION_RESULT = "deleteSession"
        private const val PUBLISH_FAILED_RESULT = "publishFailed"
        private const val LOAD_ERROR_RESULT = "loadError"
    }
}
