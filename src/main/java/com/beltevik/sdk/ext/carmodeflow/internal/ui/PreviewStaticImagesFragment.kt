/*
 * Pages through a session's captured static photos in a horizontal ViewPager2 and switches between
 * a normal card layout and an immersive fullscreen layout. onViewCreated wires the adapter, page
 * callback, toolbar, Edit button, inset handling, back handling and two fragment result listeners,
 * then calls loadSessionImages, which reads the tag files on IO and publishes them on Main. The
 * selected photo is kept in the activity-scoped view model's currentTag, which the title, Edit and
 * delete logic all read. Edit opens an action dialog whose result either navigates to retake
 * capture or opens a delete confirmation, and a confirmed delete removes currentTag and then
 * reloads the photos or leaves for the full flow.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RestrictTo
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.damagetags.loadTagFiles
import com.beltevik.sdk.ext.carmodeflow.core.util.MarginItemDecoration
import com.beltevik.sdk.ext.carmodeflow.damagetags.applyPageTransformer
import com.beltevik.sdk.ext.carmodeflow.damagetags.replaceItemDecoration
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeFragmentStaticImagesPreviewBinding
import com.beltevik.sdk.ext.carmodeflow.list.StaticImageAdapter
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.sessionshare.tags.isNotSkipable
import com.beltevik.sdk.ext.sessionshare.tags.readTitle
import com.beltevik.sdk.ext.taggingcapture.ActionToActionDialogFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.ActionToAlertDialogFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeBottomButtonsBinding
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice
import com.beltevik.sdk.ext.taggingcapture.internal.model.ActionChoice as ReviewChoices
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateRequiringKey
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.applyLayoutMode
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.ui.applyLightEdgeSystemUi
import com.beltevik.sdk.ext.ui.doOnApplyMarginSystemWindowInsets
import com.beltevik.sdk.ext.ui.doOnApplySystemWindowInsets
import com.beltevik.sdk.ext.ui.goneTag
import com.beltevik.sdk.ext.ui.tintNavigationIcon
import com.beltevik.sdk.ext.ui.toCloseNavigationIcon
import com.beltevik.sdk.ext.ui.visibleTag
import com.beltevik.sdk.ext.utils.ScreenLog
import com.beltevik.sdk.ext.utils.animateBetweenColors
import com.beltevik.sdk.ext.utils.getSupportFloat
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.showWithTextAndListener
import com.beltevik.sdk.ext.utils.visible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import proguard.KeepName
import java.io.Serializable

/** Shows captured static images */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
internal class PreviewStaticImagesFragment :
    Fragment(R.layout.carmode_fragment_static_images_preview) {

    companion object {
        private val LOG_TAG = PreviewStaticImagesFragment::class.java.simpleName
        fun getLogTag() = LOG_TAG

        /**
         * Fragment-result request keys: each is both passed into a dialog's directions and
         * registered with setFragmentResultListener, so the two uses must stay identical.
         */
        private const val DELETE_CAPTURE_KEY = "deleteCapture"
        private const val ACTION_KEY = "action"
    }

    /**
     * Scoped to the activity through ownerProducer, so session, currentTag and tagOverride are
     * shared with other fragments of the same activity; the factory receives the activity's
     * intent.
     */
    private val viewModel: CarModeFlowViewModel by viewModels(
        ownerProducer = { requireActivity() },
        factoryProducer = { SessionViewModelFactory(this, requireActivity().intent) }
    )

    /**
     * Current display mode; the back handler, the item click handler and the page callback all
     * read it, and the page callback only sets the toolbar title while it is false.
     */
    private var fullscreen = false

    private val binding: CarmodeFragmentStaticImagesPreviewBinding by viewBinding(
        CarmodeFragmentStaticImagesPreviewBinding::bind
    )
    /**
     * Binds the merged bottom-button views from binding.root again on every access instead of
     * caching them.
     */
    private val bottomButtons: FyuTaggingMergeBottomButtonsBinding
        get() = FyuTaggingMergeBottomButtonsBinding.bind(binding.root)

    /**
     * Shared by the toolbar navigation click and system back, so in fullscreen the first press
     * only restores the normal layout and a second press navigates up.
     */
    private fun exitFullscreenOrNavigateUp() {
        if (fullscreen) {
            applyFullscreen(last = false)
        } else {
            findNavController().navigateUp()
        }
    }

    /**
     * Sets fullscreen to last, which is the new mode, and then reconfigures the pager, indicator,
     * buttons, toolbar and background for it; the normal branch undoes each fullscreen step and
     * restores the keyline_4 margins that onViewCreated installs.
     */
    private fun applyFullscreen(last: Boolean) {
        fullscreen = last
        val context = requireContext()
        binding.root.applyLayoutMode(
            binding.carModeStaticImagePager,
            fullscreen = fullscreen,
            bottomAnchor = R.id.carMode_staticImagePagerIndicator,
            hasCardLook = false
        )
        if (fullscreen) {
            bottomButtons.carModeButtonStartFirst.goneTag()
            bottomButtons.carModeButtonStartSecond.goneTag()
            bottomButtons.carModeButtonEnd.goneTag()
            binding.carModeStaticImagePagerIndicator.gone()
            // Zero margin in the transformer and decoration lets the current page fill the width
            // with no neighbours peeking in.
            binding.carModeStaticImagePager.setPageTransformer(
                MarginPageTransformer(
                    0
                )
            )
            binding.carModeStaticImagePager.replaceItemDecoration(MarginItemDecoration(0))
            // Swiping is disabled so the user stays on the single photo while fullscreen.
            binding.carModeStaticImagePager.isUserInputEnabled = false
            // Only the visible page is notified, with the mode name as payload; neighbouring pages
            // are not rebound here.
            binding.carModeStaticImagePager.adapter?.notifyItemChanged(
                binding.carModeStaticImagePager.currentItem,
                "fullscreen"
            )
            binding.carModeToolbar.carModeToolbar.title = ""
            binding.carModeToolbar.carModeToolbar.toCloseNavigationIcon()
            binding.carModeToolbar.carModeToolbar.tintNavigationIcon(
                R
                    .attr.colorOnImmersiveBackground
            )
            // Animates from the theme background to the immersive colour; the normal branch
            // animates the same pair in reverse.
            binding.root.animateBetweenColors(
                context.getThemeColor(
                    android.R
                        .attr.colorBackground
                ),
                context.getThemeColor(R.attr.colorImmersiveBackground)
            )
        } else {
            bottomButtons.carModeButtonStartFirst.visibleTag()
            bottomButtons.carModeButtonStartSecond.visibleTag()
            bottomButtons.carModeButtonEnd.visibleTag()
            binding.carModeStaticImagePagerIndicator.visible()
            binding.carModeStaticImagePager.applyPageTransformer()
            binding.carModeStaticImagePager.replaceItemDecoration(
                MarginItemDecoration(
                    resources.getDimensionPixelSize(R.dimen.keyline_4)
                )
            )
            binding.carModeStaticImagePager.isUserInputEnabled = true
            binding.carModeStaticImagePager.adapter?.notifyItemChanged(
                binding.carModeStaticImagePager.currentItem,
                "normal"
            )
            // The title is restored from the photo currently shown.
            viewModel.currentTag?.let {
                // If currentTag is null the blank title set on entering fullscreen stays.
                binding.carModeToolbar.carModeToolbar.title = it.readTitle
            }
            binding.carModeToolbar.carModeToolbar.toCloseNavigationIcon()
            binding.carModeToolbar.carModeToolbar.tintNavigationIcon(R.attr.colorOnBackground)
            binding.root.animateBetweenColors(
                context.getThemeColor(
                    R.attr
                        .colorImmersiveBackground
                ),
                context.getThemeColor(android.R.attr.colorBackground)
            )
        }
    }

    /**
     * Reads tag files on IO and returns early if the pager's adapter is missing or is not a
     * StaticImageAdapter, so it must run after the adapter is attached. On Main it replaces the
     * entries, sizes the indicator, and jumps without animation to tagOverride's index, or to
     * adapter.loopedCount when there is no override. Called at view creation and again after a
     * delete.
     */
    private fun loadSessionImages() {
        launchIfViewCreated(Dispatchers.IO) {
            val session = viewModel.session
            @Suppress("NAME_SHADOWING")
            val photos = session.loadTagFiles()
            val adapter = binding.carModeStaticImagePager.adapter as? StaticImageAdapter
            adapter ?: return@launchIfViewCreated

            // Adapter and view changes are made on the main thread.
            withContext(Dispatchers.Main) {
                adapter.entries = photos
                binding.carModeStaticImagePagerIndicator.numberOfDots = photos.size

                // A non-null tagOverride wins; the run branch only executes when tagOverride is
                // null.
                viewModel.tagOverride?.let {
                    binding.carModeStaticImagePager.setCurrentItem(adapter.indexOfPhoto(it), false)
                } ?: run {
                    binding.carModeStaticImagePager
                        .setCurrentItem(adapter.loopedCount, false)
                }
            }
        }
    }

    /**
     * Reapplied on every resume, for example when returning from capture or a dialog.
     */
    override fun onResume() {
        super.onResume()
        requireActivity().applyLightEdgeSystemUi()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ScreenLog.onScreenEvent("prev_statics")
        super.onViewCreated(view, savedInstanceState)

        // The adapter and page callback are set up before the adapter is attached and before
        // loadSessionImages reads it back from the pager.
        val adapter = StaticImageAdapter()
        // The click carries a pager position: tapping the current page enters fullscreen if not
        // already in it, and tapping a neighbouring page scrolls to it with animation.
        adapter.itemClickListener = {
            if (it == binding.carModeStaticImagePager.currentItem) {
                if (!fullscreen) {
                    applyFullscreen(!fullscreen)
                }
            } else {
                binding.carModeStaticImagePager.setCurrentItem(it, true)
            }
        }
        binding.carModeStaticImagePager.registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // The pager position is converted to an entry index, and the indicator is only
                    // updated while it has more dots than that index, so a position beyond the dot
                    // count leaves the indicator unchanged.
                    val adapterPos = adapter.toEntryIndex(position)
                    if (binding.carModeStaticImagePagerIndicator.numberOfDots > adapterPos) {
                        binding.carModeStaticImagePagerIndicator
                            .selectPage(adapter.toEntryIndex(adapterPos), true)
                    }
                    // Pages without a staticPhoto leave currentTag and the title unchanged; in
                    // fullscreen only currentTag changes and the title stays blank.
                    val data = adapter.getEntry(adapterPos).data.staticPhoto
                    if (data != null) {
                        viewModel.currentTag = data
                        if (!fullscreen) {
                            binding.carModeToolbar.carModeToolbar.title = data.readTitle
                        }
                    }
                }
            }
        )
        with(binding.carModeStaticImagePager) {
            orientation = RecyclerView.HORIZONTAL
            // Keeps three pages on each side of the current one laid out.
            offscreenPageLimit = 3
            this.adapter = adapter
        }
        // The initial transformer and keyline_4 margin decoration match what
        // applyFullscreen(false) restores.
        binding.carModeStaticImagePager.applyPageTransformer()

        binding.carModeStaticImagePager.addItemDecoration(
            MarginItemDecoration(
                resources.getDimensionPixelSize(R.dimen.keyline_4)
            )
        )

        val unselect =
            requireContext().getThemeColor(R.attr.colorOnBackground)
        // The unselected dot colour is colorOnBackground with alpha set to the disabled-emphasis
        // fraction times 255, truncated by toInt; for example, a fraction of 0.5 gives 127.
        binding.carModeStaticImagePagerIndicator.unselectedDotColor = (
            ColorUtils.setAlphaComponent(
                unselect,
                (
                    resources.getSupportFloat(R.dimen.alpha_emphasis_disabled) * 0xff
                    )
                    .toInt()
            )
        )

        // Does nothing when currentTag is null. Both branches offer Retake and Delete; for tags
        // where isNotSkipable is true Delete is passed as disabled, otherwise DeleteAction is
        // passed as an extra argument together with the error theme colour.
        bottomButtons.carModeButtonStartFirst.showWithTextAndListener(R.string.fyu_edit) {
            viewModel.currentTag?.let {
                findNavController().navigateRequiringKey(
                    if (it.isNotSkipable()) {
                        ActionToActionDialogFragmentDirections.actionToActionDialogFragment(
                            ACTION_KEY,
                            listOf(ReviewChoices.RetakeAction, ReviewChoices.DeleteAction) as Serializable,
                            disabled = listOf(
                                ReviewChoices
                                    .DeleteAction
                            ) as Serializable
                        )
                    } else {
                        ActionToActionDialogFragmentDirections.actionToActionDialogFragment(
                            ACTION_KEY,
                            listOf(ReviewChoices.RetakeAction, ReviewChoices.DeleteAction) as Serializable,
                            ReviewChoices
                                .DeleteAction,
                            actionColor = requireContext().getThemeColor(R.attr.colorError)
                        )
                    }
                )
            }
        }

        binding.carModeToolbar.carModeToolbar.toCloseNavigationIcon()
        binding.carModeToolbar.carModeToolbar.tintNavigationIcon(R.attr.colorOnBackground)
        binding.carModeToolbar.carModeToolbar.setNavigationOnClickListener {
            exitFullscreenOrNavigateUp()
        }

        // Called only after the adapter is attached at the top of this method, because
        // loadSessionImages returns early without one.
        loadSessionImages()

        // Root pads start and end, the toolbar pads its top, and each bottom button takes a bottom
        // margin from the system window insets.
        binding.root.doOnApplySystemWindowInsets(Gravity.START, Gravity.END)
        binding.carModeToolbar.carModeToolbar.doOnApplySystemWindowInsets(Gravity.TOP)

        bottomButtons.carModeButtonStartFirst.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)
        bottomButtons.carModeButtonStartSecond.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)
        bottomButtons.carModeButtonEnd.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)

        // Bound to viewLifecycleOwner, so it is removed with the view; it is always enabled, so
        // back presses on this screen always go through exitFullscreenOrNavigateUp.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    exitFullscreenOrNavigateUp()
                }
            }
        )

        // Handles the action dialog's choice inside a launch tied to the view, after a 50 ms
        // pause.
        setFragmentResultListener(ACTION_KEY) { _, bundle ->
            launchIfViewCreated {
                delay(50)
                // extract result of action dialog
                val result = (bundle.getSerializable("RESULT_CHOICE") as? Choice) as? ReviewChoices
                when (result) {
                    ReviewChoices.DeleteAction -> {
                        // Delete is not applied directly: it opens a confirmation alert whose
                        // answer comes back under DELETE_CAPTURE_KEY.
                        findNavController().navigateRequiringKey(
                            ActionToAlertDialogFragmentDirections.actionToAlertDialogFragment(
                                DELETE_CAPTURE_KEY,
                                title = R.string.fyu_photo_delete_title,
                                message = R.string.fyu_photo_delete_message,
                                R.string.fyu_delete,
                                R.string.fyu_cancel
                            )
                        )
                    }
                    ReviewChoices.RetakeAction -> {
                        findNavController().navigateSafely(
                            PreviewStaticImagesFragmentDirections.navigateToCaptureStaticImage()
                        )
                    }
                    else -> Unit
                }
            }
        }
        // Reads "result" with Int.MIN_VALUE as default, so a missing value matches neither
        // RESULT_OK nor RESULT_CANCELED and is ignored. On OK the current tag, if any, is deleted
        // on IO before the photos are reloaded.
        setFragmentResultListener(DELETE_CAPTURE_KEY) { _, bundle ->
            launchIfViewCreated {
                delay(50)
                val result = bundle.getInt("result", Int.MIN_VALUE)
                if (result == Activity.RESULT_OK) {
                    launchIfViewCreated(Dispatchers.IO) {
                        val session = viewModel.session
                        // delete item
                        viewModel.currentTag?.also {
                            session.deleteStaticPhoto(it)
                        }
                        // reset data
                        withContext(Dispatchers.Main) {
                            @Suppress("NAME_SHADOWING")
                            val photos = session.loadTagFiles()
                            // Deleting the last remaining photo leaves the list empty, so the
                            // screen leaves for the full flow instead of showing an empty pager;
                            // otherwise loadSessionImages repopulates the adapter and indicator.
                            if (photos.isEmpty()) {
                                findNavController().navigateSafely(
                                    PreviewStaticImagesFragmentDirections.navigateToFullFlow()
                                )
                            } else {
                                loadSessionImages()
                            }
                        }
                    }
                } else if (result == Activity.RESULT_CANCELED) {
                    // do nothing
                }
            }
        }
    }
}
