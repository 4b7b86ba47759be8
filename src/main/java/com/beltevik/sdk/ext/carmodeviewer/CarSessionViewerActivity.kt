/*
 * Hosts a swiping pager of a car session's pages and reports which page's result was last shown
 * when the user leaves. onCreate reads the options and colors from the intent and wires the
 * adapter, page callback and buttons. It then fills the pager either at once from EXTRA_IMAGE_URLS
 * or from the session the view model loads for the vdp id. showSession orders the pages as master
 * 360, interior entry, then one section per category. showEntries opens the pager on the requested
 * result, and PageTracker keeps the shown result. Taps inside pages arrive through
 * InteractionListener and open the fullscreen, interior or damage activities with the same
 * options.
 */
package com.beltevik.sdk.ext.carmodeviewer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.beltevik.sdk.ext.carmodeviewer.adapter.CarModelAdapter
import com.beltevik.sdk.ext.carmodeviewer.data.network.NetworkDataRepository
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerActivityBinding
import com.beltevik.sdk.ext.carmodeviewer.internal.Categories
import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult
import com.beltevik.sdk.ext.carmodeviewer.model.ViewerState
import com.beltevik.sdk.ext.carmodeviewer.results.ResultListBuilder
import com.beltevik.sdk.ext.carmodeviewer.viewholder.FyuseViewHolder2
import com.beltevik.sdk.ext.carmodeviewer.viewholder.GalleryViewHolder
import com.beltevik.sdk.ext.carmodeviewer.viewholder.ImagePagerViewHolder
import com.beltevik.sdk.ext.carmodeviewer.viewholder.InteractionListener
import com.beltevik.sdk.ext.carmodeviewer.viewmodel.CarViewerViewModel
import com.beltevik.sdk.ext.utils.animateVisible
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

/**
 * The car session viewer: a looping pager over the session's 360, interior and category pages (or
 * over EXTRA_IMAGE_URLS), with one dot per category. Going back returns the shown page's result as
 * EXTRA_RESULT_CURRENT_ACTIVE.
 */
class CarSessionViewerActivity : AppCompatActivity(), InteractionListener {

    internal lateinit var binding: CarmodeviewerActivityBinding
    internal lateinit var adapter: CarModelAdapter
    internal val tracker = PageTracker()
    private val viewModel: CarViewerViewModel by viewModels()
    /**
     * Kept for its path when opening the fullscreen viewers; it stays null in the image-URL mode
     * and until the session arrives, and launches made then pass a null path.
     */
    private var session: NetworkDataRepository.SessionData? = null
    private var motionEnabled = true
    private var pagerControlsEnabled = false
    private var displayFyuseStandalone = true
    private var progressiveLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CarmodeviewerActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel.setVdpId(intent.getStringExtra(EXTRA_VDP_ID))
        // as? turns a missing or foreign extra into null, which makes showEntries open at
        // adapter.loopedCount.
        viewModel.setModel(intent.getSerializableExtra(EXTRA_OPEN_WITH) as? VdpResult)
        motionEnabled = intent.getBooleanExtra(EXTRA_ENABLE_MOTION, true)
        pagerControlsEnabled = intent.getBooleanExtra(EXTRA_ENABLE_PAGER_CONTROLS, false)
        displayFyuseStandalone = intent.getBooleanExtra(EXTRA_DISPLAY_FYUSE_STANDALONE, true)
        progressiveLoad = intent.getBooleanExtra(EXTRA_PROGRESSIVE_LOAD, true)
        intent.getStringExtra(EXTRA_CAR_NAME)?.let { title = it }
        // 0 stands for no color given, so 0 itself, fully transparent black, cannot be requested;
        // the same holds for the content color below.
        val toolbarColor = intent.getIntExtra(EXTRA_TOOLBAR_COLOR, 0)
        if (toolbarColor != 0) {
            window.statusBarColor = toolbarColor
            binding.pagerControls.setBackgroundColor(toolbarColor)
        }
        val toolbarContentColor = intent.getIntExtra(EXTRA_TOOLBAR_CONTENT_COLOR, 0)
        if (toolbarContentColor != 0) {
            binding.navigateBack.setColorFilter(toolbarContentColor)
            binding.navigateForward.setColorFilter(toolbarContentColor)
        }

        adapter = CarModelAdapter(this)
        // -1f is the no-perspective value and also the default when the extra is absent.
        adapter.setInitialPerspective(intent.getFloatExtra(EXTRA_INITIAL_PERSPECTIVE, -1f))
        binding.viewPager.adapter = adapter
        binding.viewPager.registerOnPageChangeCallback(PageChangeListener(this))
        binding.close.setOnClickListener(BackClickListener(this))
        binding.navigateBack.setOnClickListener(PreviousClickListener(this))
        binding.navigateForward.setOnClickListener(NextClickListener(this))
        // Sets the controls' first state without animation.
        updateNavigation(false)

        val imageUrls = intent.getStringArrayExtra(EXTRA_IMAGE_URLS)
        if (imageUrls != null) {
            // with brings ResultListBuilder's appendImages extension into scope; in this mode no
            // session is loaded and the spinner is not turned on.
            showEntries(with(ResultListBuilder) { ArrayList<AdapterEntry<VdpResult>>().appendImages(imageUrls) })
        } else {
            binding.progress.visibility = View.VISIBLE
            // Each emission rebuilds the whole page list through showSession.
            viewModel.getVdpLiveData(viewModel.getVdpId()).observe(this) { showSession(it) }
        }
    }

    private fun showSession(session: NetworkDataRepository.SessionData?) {
        binding.progress.gone()
        // A missing session closes the viewer instead of showing an empty pager.
        if (session == null) {
            finish()
            return
        }
        this.session = session
        val list = mutableListOf<AdapterEntry<*>>()
        // The master 360 goes first, wrapped in a ViewerState that carries the motion and
        // standalone flags.
        session.masterItem?.let {
            list.add(
                FyuseViewHolder2.createItemWrapper().withData(
                    ViewerState(it, motionEnabled = motionEnabled, tagsCount = it.tagsCount, displayAsFyuse = displayFyuseStandalone)
                )
            )
        }
        // When the master is selected, an interior page is added as a VdpResult built here: its
        // fyuseId "interior" is what onDamageClick later tests for, and thumbnailUrl and sourceId
        // both hold the image URL of the session path.
        if (session.masterSelected) {
            val interior = VdpResult()
            interior.fyuseId = "interior"
            interior.vdpId = session.path
            interior.thumbnailUrl = ApiPaths.imageUrl(session.path)
            interior.sourceId = interior.thumbnailUrl
            list.add(GalleryViewHolder.createEntry().withData(interior))
        }
        session.itemsByType?.let {
            // Sections follow the order of Categories.categories, and addSection wraps each result
            // it adds as an image pager page.
            for (category in Categories.categories) {
                with(ResultListBuilder) {
                    list.addSection(this@CarSessionViewerActivity, it, category) { result ->
                        ImagePagerViewHolder.createItemWrapper().withData(result)
                    }
                }
            }
        }
        // The cast is needed because the list mixes entry types.
        @Suppress("UNCHECKED_CAST")
        showEntries(list as List<AdapterEntry<Any>>)
    }

    private fun showEntries(entries: List<AdapterEntry<*>>) {
        @Suppress("UNCHECKED_CAST")
        adapter.entries = entries as List<AdapterEntry<Any>>
        // One dot per distinct title: entries whose data is not a VdpResult count as a null title,
        // and all such nulls share one dot. Titles null, Wheels, Wheels, Doors give 3 dots.
        binding.viewPagerIndicator.numberOfDots = entries.map { (it.data as? VdpResult)?.title }.distinct().size
        val openWith = viewModel.getModel()
        // Opens on the result the caller asked for when there is one; the jump has no animation
        // and the tracker is fed directly, so current is set before any swipe.
        val position = if (openWith != null) adapter.indexOfVdpResult(openWith) else adapter.loopedCount
        binding.viewPager.setCurrentItem(position, false)
        tracker.trackPage(position)
    }

    /**
     * Shows the previous/next controls when EXTRA_ENABLE_PAGER_CONTROLS is set.
     */
    fun updateNavigation(animate: Boolean) {
        if (!pagerControlsEnabled) {
            binding.pagerControls.gone()
        } else if (animate) {
            // Animated only when the caller asks for it.
            binding.pagerControls.animateVisible()
        } else {
            binding.pagerControls.visibility = View.VISIBLE
        }
    }

    /**
     * The result carries the last tracked VdpResult, null if no page held one; it is set before
     * super finishes the activity so the caller receives it.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RESULT_CURRENT_ACTIVE, tracker.current))
        super.onBackPressed()
    }

    /**
     * -1f asks the fullscreen viewer for no initial perspective; the motion and progressive
     * options are passed through.
     */
    override fun onFullscreen(vdpResult: VdpResult) {
        CarSessionFullscreenActivity.start(
            this, viewModel.getVdpId(), vdpResult, session?.path, motionEnabled, -1f, progressiveLoad
        )
    }

    /**
     * Only the vdp id and the session path are passed; the interior viewer loads the tags and the
     * photo itself.
     */
    override fun onInteriorFullscreen(vdpResult: VdpResult) {
        CarSessionInteriorFullscreenActivity.start(this, viewModel.getVdpId(), session?.path)
    }

    /**
     * category wins when given, else the page's title names the filter; EXTRA_FOR_INTERIOR is true
     * only for the interior entry built in showSession and is false for a null result.
     */
    override fun onDamageClick(category: String?, vdpResult: VdpResult?) {
        val intent = Intent(this, CarSessionDamageViewerActivity::class.java)
        intent.putExtra(EXTRA_VDP_ID, viewModel.getVdpId())
        intent.putExtra(EXTRA_ENABLE_PAGER_CONTROLS, pagerControlsEnabled)
        intent.putExtra(EXTRA_PROGRESSIVE_LOAD, progressiveLoad)
        intent.putExtra(EXTRA_ENABLE_MOTION, motionEnabled)
        intent.putExtra(EXTRA_OPEN_WITH, vdpResult)
        intent.putExtra(EXTRA_FILTER_CATEGORY, category ?: vdpResult?.title)
        intent.putExtra(EXTRA_FOR_INTERIOR, vdpResult?.fyuseId == "interior")
        startActivity(intent)
    }

    /**
     * Jumps with animation to the page that holds the tapped tag.
     */
    override fun onTagClick(tracker: Tag2DTracker) {
        binding.viewPager.setCurrentItem(adapter.indexOfTracker(tracker), true)
    }

    /**
     * Goes through onBackPressed so the result is set the same way as for the back key.
     */
    override fun onDismiss() {
        onBackPressed()
    }

    /**
     * Keeps the result of the page last shown.
     */
    internal inner class PageTracker {
        var current: VdpResult? = null
            private set

        /**
         * With no entries getEntry is not called. A ViewerState page yields its wrapped result, a
         * VdpResult page yields itself, and any other page leaves current as it was.
         */
        fun trackPage(position: Int) {
            if (adapter.entryCount == 0) return
            current = when (val data = adapter.getEntry(position).data) {
                is ViewerState -> data.vdpResult
                is VdpResult -> data
                else -> current
            }
        }
    }

    companion object {
        const val EXTRA_VDP_ID = "EXTRA_VDP_ID"
        const val EXTRA_OPEN_WITH = "EXTRA_OPEN_WITH"
        const val EXTRA_CAR_NAME = "EXTRA_CAR_NAME"
        const val EXTRA_TOOLBAR_COLOR = "EXTRA_TOOLBAR_COLOR"
        const val EXTRA_TOOLBAR_CONTENT_COLOR = "EXTRA_TOOLBAR_CONTENT_COLOR"
        const val EXTRA_ENABLE_MOTION = "EXTRA_ENABLE_MOTION"
        const val EXTRA_ENABLE_PAGER_CONTROLS = "EXTRA_ENABLE_PAGER_CONTROLS"
        const val EXTRA_DISPLAY_FYUSE_STANDALONE = "EXTRA_DISPLAY_FYUSE_STANDALONE"
        const val EXTRA_PROGRESSIVE_LOAD = "EXTRA_PROGRESSIVE_LOAD"
        const val EXTRA_IMAGE_URLS = "EXTRA_IMAGE_URLS"
        const val EXTRA_INITIAL_PERSPECTIVE = "EXTRA_INITIAL_PERSPECTIVE"
        const val EXTRA_FILTER_CATEGORY = "EXTRA_FILTER_CATEGORY"
        const val EXTRA_FOR_INTERIOR = "EXTRA_FOR_INTERIOR"
        const val EXTRA_RESULT_CURRENT_ACTIVE = "EXTRA_RESULT_CURRENT_ACTIVE"
    }
}
