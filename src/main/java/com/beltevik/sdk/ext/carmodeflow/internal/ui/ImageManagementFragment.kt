/*
 * Shows the images of the capture session as a grid and handles the ways of leaving it: saving,
 * continuing or cancelling. The view setup builds the list, toolbar, menu, scroll button and back
 * handling, then observes the process view model. Its ready signal reloads the list, or refreshes
 * the toolbar and then reloads, and a non-empty file list redraws the process item. Both view
 * models are activity-scoped, and the list view model is built from the session view model, so
 * other screens share their state. The toolbar's navigation icon, the back button and the done
 * item all end in completeEditing, handleExit or an alert dialog.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RestrictTo
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.ext.utils.dpToPixel
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.analytics.CarModeEvents
import com.beltevik.sdk.ext.carmodeflow.damagetags.displayName
import com.beltevik.sdk.ext.carmodeflow.damagetags.handleExit
import com.beltevik.sdk.ext.carmodeflow.damagetags.listenForNewSessionDialog
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeFragmentImageManagementBinding
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue
import com.beltevik.sdk.ext.carmodeflow.list.CarModeAdapter
import com.beltevik.sdk.ext.carmodeflow.list.SpacingDecoration
import com.beltevik.sdk.ext.carmodeflow.list.ViewBinder
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.taggingcapture.ActionToAlertDialogFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateRequiringKey
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.ui.applyLightEdgeSystemUi
import com.beltevik.sdk.ext.ui.doOnApplySystemWindowInsets
import com.beltevik.sdk.ext.ui.ellipsizeStart
import com.beltevik.sdk.ext.ui.isLandscape
import com.beltevik.sdk.ext.ui.toBackNavigationIcon
import com.beltevik.sdk.ext.ui.toCloseNavigationIcon
import com.beltevik.sdk.ext.ui.tintNavigationIcon
import com.beltevik.sdk.ext.utils.ScreenLog
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.lockScreenOrientation
import com.beltevik.sdk.ext.utils.unlockScreenOrientation
import com.newrelic.agent.android.api.v2.TraceFieldInterface
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.tracing.Trace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import proguard.KeepName

/**
 * Screen containing a list of all available images of the capture session.
 *
 *  * Handles saving and cancellation
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
@Instrumented
public class ImageManagementFragment : Fragment(R.layout.carmode_fragment_image_management), ViewBinder<IdentifiedValue<*>>, TraceFieldInterface {

    /**
     * Tracing hook field, written only through _nr_setTrace.
     */
    @JvmField
    var _nr_trace: Trace? = null

    /** A view model for the parent session */
    private val carModeViewModel: CarModeFlowViewModel by activityViewModels { SessionViewModelFactory(this, requireActivity().intent) }

    /**
     * The factory takes carModeViewModel, so the session view model is resolved first and both
     * live as long as the activity.
     */
    private val listViewModel: ProcessViewModel by activityViewModels {
        ProcessViewModelFactory(
            this,
            carModeViewModel
        )
    }

    /**
     * The delegate ties the binding to the fragment's view, so binding must only be read while
     * that view exists.
     */
    private val bindingDelegate = viewBinding(CarmodeFragmentImageManagementBinding::bind)
    private val binding: CarmodeFragmentImageManagementBinding by bindingDelegate

    /**
     * Assigned in onViewCreated before the list can lay out; the span lookup reads it lazily at
     * layout time.
     */
    private lateinit var adapter: CarModeAdapter

    /** The save or done menu item */
    private var doneMenuItem: MenuItem? = null

    /**
     * Reads the activity, so it is valid only while the fragment is attached.
     */
    val isPortrait: Boolean get() = !requireActivity().isLandscape()
    private var isTestRun = false
    /**
     * True only when this is not a test run and the session view model allows publishing; it picks
     * the back or close icon and the Done or Save title.
     */
    private val isDoneState: Boolean get() = !isTestRun && carModeViewModel.isPublishingEnabled

    override fun _nr_setTrace(trace: Trace?) {
        _nr_trace = trace
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ScreenLog.onScreenEvent("im")
        super.onViewCreated(view, savedInstanceState)
        // Mark that a session has been saved
        carModeViewModel.sessionSaved = true

        // Both counts come from resources, so they can differ by screen configuration.
        val numColumns = resources.getInteger(R.integer.fyu_image_management_columns)
        val numColumnsToolbar = resources.getInteger(R.integer.fyu_image_management_columns_sub)

        // list setup
        val layoutManager =
            GridLayoutManager(requireContext(), numColumns).apply {
                // With numColumns 4 and numColumnsToolbar 2, items of view type 3 or 9 take 2
                // spans and every other item takes all 4, filling a full row.
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return when (adapter.getItemViewType(position)) {
                            3,
                            9 -> numColumnsToolbar
                            else -> numColumns
                        }
                    }
                }
            }
        binding.carModeRecyclerView.layoutManager = layoutManager
        binding.carModeRecyclerView.itemAnimator = DefaultItemAnimator()
        binding.carModeRecyclerView.addItemDecoration(
            SpacingDecoration(
                resources.getDimensionPixelSize(R.dimen.keyline_2),
                resources.getDimensionPixelSize(R.dimen.keyline_2)
            )
        )

        // The fragment passes itself as the ViewBinder, so adapter item events come back through
        // bind. Stable ids let the default animator match items across setEntries calls.
        adapter = CarModeAdapter(carModeViewModel, listViewModel, isPortrait, this).apply {
            setHasStableIds(true)
        }
        binding.carModeRecyclerView.adapter = adapter

        // Toolbar setup
        if (isDoneState) {
            binding.carModeToolbar.toBackNavigationIcon()
        } else {
            binding.carModeToolbar.toCloseNavigationIcon()
        }
        binding.carModeToolbar.tintNavigationIcon(R.attr.colorOnBackground)
        binding.carModeToolbar.setTitleTextColor(requireContext().getThemeColor(R.attr.colorOnBackground))
        // The navigation icon and the system back button share onSaveRequested, so both follow the
        // same save-or-exit rule.
        binding.carModeToolbar.setNavigationOnClickListener {
            onSaveRequested()
        }

        binding.carModeToolbar.inflateMenu(R.menu.menu_list)
        // The item may be missing from the menu; every later use goes through safe calls.
        doneMenuItem = binding.carModeToolbar.menu.findItem(R.id.cm_action_done)

        updateDoneMenuItem()

        binding.carModeToolbar.setOnMenuItemClickListener {
            // A click is acted on only when it is the stored done item and it still has the done
            // id.
            if (it == doneMenuItem && it.itemId == R.id.cm_action_done) {
                // A session view model that reports a matching section blocks saving with the
                // missing-captures alert.
                if (carModeViewModel.hasMatchingSection) {
                    findNavController().navigateRequiringKey(
                        ActionToAlertDialogFragmentDirections.actionToAlertDialogFragment(
                            missingCapturesKey,
                            R.string.fyu_dialog_missing_captures,
                            R.string.fyu_dialog_missing_static_image,
                            R.string.fyu_ok
                        )
                    )
                } else if (carModeViewModel.isAllowSkipValidation && !listViewModel.listEnabled) {
                    findNavController().navigateRequiringKey(
                        ActionToAlertDialogFragmentDirections.actionToAlertDialogFragment(
                            validationFailureKey,
                            R.string.fyu_recording_issue_with_capture,
                            R.string.fyu_recording_issue_with_capture_detail,
                            R.string.fyu_continue,
                            R.string.fyu_retry_capture
                        )
                    )
                } else {
                    // Complete the editing
                    completeEditing()
                    // Both branches return true, so every menu click counts as handled, whatever
                    // the item.
                    return@setOnMenuItemClickListener true
                }

            }
            true
        }

        // Portrait starts with the button hidden, but loadImages shows it again whenever the list
        // has more than three elements.
        if (isPortrait) {
            binding.carModeFab.hide()
        }
        binding.carModeFab.setOnClickListener {
            // One tap scrolls down by a fixed 92 dp and then hides the button.
            binding.carModeRecyclerView.smoothScrollBy(0, requireContext().dpToPixel(92))
            binding.carModeFab.hide()
        }

        // Make sure views and recycler view are not drawn underneath the system bars
        binding.root.doOnApplySystemWindowInsets(Gravity.START, Gravity.END)
        binding.carModeRecyclerView.doOnApplySystemWindowInsets(Gravity.BOTTOM)
        binding.carModeFab.doOnApplySystemWindowInsets(Gravity.BOTTOM)

        // Bound to viewLifecycleOwner, so the callback is removed when the view is destroyed and a
        // new one is added each time the view is recreated.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onSaveRequested()
            }
        })

        // The alert returns -1 (Continue) to continue anyway and 0 (Retry capture) to retake the
        // capture. Any other value, including a missing "result" (Int.MIN_VALUE), does nothing.
        // Each result is acted on 50 ms after it arrives.
        setFragmentResultListener(validationFailureKey) { _, bundle ->
            launchIfViewCreated {
                delay(50.toLong())
                val result = bundle.getInt("result", Int.MIN_VALUE)

                if (result == 0) {
                    DLog.debug(TAG, "User clicked save with validation error, but retake the capture.")
                    navigateToReview()
                } else if (result == -1) {
                    DLog.debug(TAG, "User clicked save with validation error, but decided to continue.")
                    completeEditing()
                }
            }

        }
        // Shared helper that reacts to the new-session dialog with both view models.
        listenForNewSessionDialog(carModeViewModel, listViewModel)

        // A null value is ignored. True refreshes the toolbar, which also reloads the images.
        // False only reloads the images.
        listViewModel.ready.observe(viewLifecycleOwner, Observer { updateEnabled ->
            if (updateEnabled != null) {
                launchIfViewCreated {
                    if (updateEnabled) {
                        refreshToolbar()
                    } else {
                        loadImages()
                    }
                }
            }
        })
        // An empty or null file list leaves the list as it is. Otherwise the first item of adapter
        // type 1, if there is one, is redrawn; an index of -1 means no such item.
        listViewModel.getFiles().observe(viewLifecycleOwner, Observer {
            if (!it.isNullOrEmpty()) {
                // Refresh the process item
                val processIndex = adapter.indexOfType(1)
                processIndex.takeIf { it != -1 }?.let { index ->
                    adapter.notifyItemChanged(index)
                }
            }
        })
    }

    /**
     * Saves when the session has content and it is not to be deleted on cancel, or is an overview,
     * or is ready. For example, an empty session always exits, and a non-empty, not-ready,
     * non-overview session flagged delete-on-cancel also exits.
     */
    private fun onSaveRequested() {
        if (!carModeViewModel.session.isEmpty && (!carModeViewModel.isDeleteOnCancel || carModeViewModel.isOverview || carModeViewModel.isSessionReady)) {
            completeEditing()
        } else {
            handleExit(carModeViewModel)
        }
    }

    /**
     * The session capture event is reported before any branch, so test runs and early exits report
     * it too.
     */
    private fun completeEditing() {
        CarModeEvents.reportSessionCap(carModeViewModel.session, "im")

        if (isTestRun) {
            DLog.debug(TAG, "Finished instantly for test")
            handleExit(carModeViewModel)
            return
        }

        // Sessions that are not an overview close here instead of going on to the capture options;
        // the capture-limit event is reported only for sessions that are not ready.
        if (!carModeViewModel.isOverview) {
            DLog.debug(TAG, "User clicked save, (list UI used as review screen) no publish enabled, we can close")
            handleExit(carModeViewModel)
            if (!carModeViewModel.isSessionReady) {
                CarModeEvents.reportSessionCapLimit()
            }

            return
        }

        findNavController().navigateSafely(
            ImageManagementFragmentDirections.toFyuseCaptureOptions()
        )
    }

    /**
     * Passes the current files as an array, or null when the LiveData has no value yet. Processing
     * is reset after the navigation call is made.
     */
    private fun navigateToReview() {
        findNavController().navigateSafely(
            ImageManagementFragmentDirections.toPreviewQualityFailed(
                listViewModel.getFiles().value?.toTypedArray(),
                false, null
            )
        )
        listViewModel.resetProcessing()
    }

    /**
     * Builds every element off the main thread, then applies it on the main thread. Any error is
     * logged and the list keeps its previous entries.
     */
    private suspend fun loadImages() {
        withContext(Dispatchers.IO) {
            try {
                val elements = mutableListOf<IdentifiedValue<*>>()
                // Each section appends to the same list in section order, so the order of sections
                // decides the order of rows.
                for (builder in carModeViewModel.sections) {
                    builder.section.buildElements(
                        requireContext(),
                        carModeViewModel,
                        listViewModel,
                        findNavController(),
                        elements
                    )
                }
                withContext(Dispatchers.Main) {
                    adapter.setEntries(elements)
                    // Restores the scroll position that onPause stored, so a reload does not jump
                    // back to the top.
                    binding.carModeRecyclerView.layoutManager?.onRestoreInstanceState(
                        carModeViewModel.savedState.get<Parcelable>(
                            recyclerStateKey
                        )
                    )
                    if (elements.size <= 3) {
                        binding.carModeFab.hide()
                    } else {
                        binding.carModeFab.show()
                    }
                }
            } catch (t: Throwable) {
                DLog.error(TAG, "Failed to fill the images", t)
            }
        }
    }

    /**
     * Called by the adapter for an item event. Items whose type is not 695 lock the orientation
     * for restored sessions, and onResume unlocks it. Every section receives the event and decides
     * itself whether to act.
     */
    override fun bind(itemView: View, position: Int, data: IdentifiedValue<*>) {
        val noHeader: Boolean = data.getType() != 695
        if (carModeViewModel.isSessionRestored && noHeader) {
            requireActivity().lockScreenOrientation(0)
        }
        // Cleared before the sections run, so a section that needs a guide config must set it
        // again.
        carModeViewModel.guideConfig = null
        for (builder in carModeViewModel.sections) {
            builder.section.onItemClick(
                carModeViewModel,
                listViewModel,
                findNavController(),
                itemView,
                position,
                data
            )
        }
    }

    /**
     * Runs on the main thread because it touches views. The nested loadImages switches to IO
     * itself.
     */
    private suspend fun refreshToolbar() {
        withContext(Dispatchers.Main) {
            binding.carModeToolbar.title = carModeViewModel.session.displayName
            binding.carModeToolbar.ellipsizeStart()
            loadImages()
            updateDoneMenuItem()
        }
    }

    /**
     * Enabled only when a session exists and is non-empty.
     */
    private fun updateDoneMenuItem() {
        doneMenuItem?.setTitle(if (isDoneState) R.string.fyu_done else R.string.fyu_save)
        doneMenuItem?.isEnabled = carModeViewModel.hasSession && !carModeViewModel.session.isEmpty
    }

    override fun onPause() {
        super.onPause()
        // Stored in the activity-scoped view model, so it survives the view being destroyed and is
        // read back by loadImages.
        carModeViewModel.savedState[recyclerStateKey] = binding.carModeRecyclerView.layoutManager?.onSaveInstanceState()
    }

    override fun onResume() {
        super.onResume()
        requireActivity().applyLightEdgeSystemUi()
        // Releases the lock taken in bind when the user comes back from an item's screen.
        if (carModeViewModel.isSessionRestored) {
            requireActivity().unlockScreenOrientation()
        }
        // Asks the list view model to reload; its ready and files observers then update the
        // screen.
        listViewModel.refresh()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    public companion object {
        private val TAG: String = ImageManagementFragment::class.java.simpleName

        /**
         * One key shared by onPause, which writes the scroll state, and loadImages, which reads
         * it.
         */
        private const val recyclerStateKey = "KEY_RECYCLER_STATE"
        private const val missingCapturesKey = "missingCaptures"
        /**
         * Request key that links the validation alert to its result listener; the listener must be
         * registered under the same string.
         */
        private const val validationFailureKey = "validationFailure"
    }
}
