/*
 * A dark-themed FrameLayout that shows a car session's media as a looping horizontal pager with a
 * dot indicator, and opens viewer or fullscreen activities when an item is tapped. loadViaVDPId
 * asks NetworkDataRepository for LiveData. The observer passes each SessionData to showResult,
 * which builds adapter entries, and showEntries hands them to PagerAdapter. loadImageURLs skips
 * the network and builds entries straight from URLs. The fields vdpId, imageUrls and loaded decide
 * whether a tap launches anything. The option setters only store values that are read when an
 * intent is built. clear() detaches the observer, which matters when the host is not a
 * LifecycleOwner.
 */
package com.beltevik.sdk.ext.carmodeviewer.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.beltevik.sdk.ext.carmodeviewer.CarSessionDamageViewerActivity
import com.beltevik.sdk.ext.carmodeviewer.CarSessionFullscreenActivity
import com.beltevik.sdk.ext.carmodeviewer.CarSessionInteriorFullscreenActivity
import com.beltevik.sdk.ext.carmodeviewer.CarSessionViewerActivity
import com.beltevik.sdk.ext.carmodeviewer.R
import com.beltevik.sdk.ext.carmodeviewer.viewholder.GalleryImageViewHolder
import com.beltevik.sdk.ext.carmodeviewer.viewholder.GalleryViewHolder
import com.beltevik.sdk.ext.carmodeviewer.viewholder.InteractionListener
import com.beltevik.sdk.ext.carmodeviewer.viewholder.ListImageViewHolder
import com.beltevik.sdk.ext.carmodeviewer.viewholder.ErrorListener
import com.beltevik.sdk.ext.carmodeviewer.viewholder.LoopingPagerAdapter
import com.beltevik.sdk.ext.carmodeviewer.adapter.PlaceholderAdapter
import com.beltevik.sdk.ext.carmodeviewer.binding.ViewRecyclable
import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult
import com.beltevik.sdk.ext.carmodeviewer.internal.Categories
import com.beltevik.sdk.ext.carmodeviewer.data.network.NetworkDataRepository
import com.beltevik.sdk.ext.carmodeviewer.results.ResultListBuilder
import com.beltevik.sdk.ext.carmodeviewer.internal.widget.DotIndicator
import com.beltevik.sdk.ext.ui.keyLine0
import com.beltevik.sdk.ext.ui.setOnProtectedSingleClickListener
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import java.io.Serializable
import proguard.KeepLib
import proguard.KeepName

/**
 * The superclass gets a ContextThemeWrapper for FyuTheme_Dark, so children made from getContext()
 * use the dark theme whatever the host's theme is. The view itself is the click listener handed to
 * the pager adapter.
 */
@KeepName
open class CarSessionGalleryView(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(ContextThemeWrapper(context, R.style.FyuTheme_Dark), attrs, 0, R.style.FyuTheme_Dark),
    View.OnClickListener {
    /**
     * Callbacks raised by the pager's view holders; onTagClick and onDismiss are left empty.
     */
    private val interactionListener = object : InteractionListener {
        override fun onFullscreen(vdpResult: VdpResult) {
            val vdpId = vdpId
            // result?.path is null until a session has been shown, for example in URL mode.
            CarSessionFullscreenActivity.start(
                context,
                vdpId,
                vdpResult,
                result?.path,
                motionEnabled,
                -1f,
                progressiveLoad
            )
        }

        override fun onInteriorFullscreen(vdpResult: VdpResult) {
            CarSessionInteriorFullscreenActivity.start(context, vdpId, result?.path)
        }

        // A result whose fyuseId is not "interior" opens the general viewer with that result
        // preselected. The interior entry, or a null result, opens the damage viewer instead, with
        // EXTRA_FOR_INTERIOR true only for the interior entry.
        override fun onDamageClick(category: String?, vdpResult: VdpResult?) {
            if (vdpResult != null && vdpResult.fyuseId != "interior")
                launchViewer(vdpResult)
            else
                launchDamageViewer(category, vdpResult)
        }

        override fun onTagClick(tracker: Tag2DTracker) {
        }

        override fun onDismiss() {
        }

        private fun launchDamageViewer(category: String?, vdpResult: VdpResult?) {
            val intent = Intent(context, CarSessionDamageViewerActivity::class.java)
            intent.putExtra("EXTRA_VDP_ID", vdpId)
            intent.putExtra("EXTRA_ENABLE_PAGER_CONTROLS", pagerControlsEnabled)
            intent.putExtra("EXTRA_PROGRESSIVE_LOAD", progressiveLoad)
            intent.putExtra("EXTRA_ENABLE_MOTION", motionEnabled)
            intent.putExtra("EXTRA_OPEN_WITH", vdpResult)
            // The filter falls back to the result's title; if both are null, the extra is null.
            intent.putExtra("EXTRA_FILTER_CATEGORY", category ?: vdpResult?.title)
            intent.putExtra("EXTRA_FOR_INTERIOR", vdpResult?.fyuseId == "interior")
            // Only an Activity can receive a result, so any other host context starts the viewer
            // without a request code.
            val host = hostContext
            if (host is Activity) {
                host.startActivityForResult(intent, requestCode)
            } else {
                host.startActivity(intent)
            }
        }
    }
    private var vdpId: String? = null
    private var carName: String? = null
    /**
     * Gates onClick: set false while a session loads, taken from hasFrames once it arrives, and
     * true right away in URL mode.
     */
    private var loaded = false
    private var toolbarColor: Int = 0
    private var toolbarContentColor: Int = 0
    private var pagerControlsEnabled = false
    /**
     * A non-null value lets onClick launch the viewer even when no vdpId is set.
     */
    private var imageUrls: Array<out String>? = null
    private val repository: NetworkDataRepository = NetworkDataRepository()
    /**
     * Held so the observer can be removed from this LiveData on the next load or in clear().
     */
    private var resultLiveData: LiveData<NetworkDataRepository.SessionData>? = null
    /**
     * The last session shown; its path is passed to the fullscreen activities.
     */
    private var result: NetworkDataRepository.SessionData? = null
    private val viewPager: ViewPager2
    private val dotIndicator: DotIndicator
    private var spinner: ProgressBar
    private val vdpListener = object : ErrorListener {
        // Retry reloads the current vdpId and does nothing if none has been set.
        override fun onRetry() {
            vdpId?.let { loadViaVDPId(it) }
        }
    }
    /**
     * Swapped onto the pager when the session arrives as null; its retry goes through vdpListener.
     */
    private val tagLoader = PlaceholderAdapter(vdpListener)
    private val pagerAdapter: PagerAdapter
    private var motionEnabled = true
    private var displayFyuseStandalone = true
    private var progressiveLoad = true
    /**
     * Passed to startActivityForResult when the host is an Activity; it stays 2890 unless
     * overridden.
     */
    @KeepLib
    open var requestCode: Int = DEFAULT_REQUEST_CODE

    /**
     * Children are added as spinner, pager, then indicator, so the indicator draws over the pager.
     * Pager and indicator start GONE, so only the spinner shows until entries arrive.
     */
    init {
        setBackgroundColor(Color.BLACK)
        spinner = ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge)
        spinner.id = R.id.loadingSpinner
        spinner.isIndeterminate = true
        spinner.indeterminateTintList =
            ColorStateList.valueOf(getContext().getThemeColor(R.attr.colorOnSurface))
        spinner.indeterminateTintMode = PorterDuff.Mode.SRC_IN
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.CENTER
        spinner.layoutParams = lp
        addView(spinner)
        viewPager = ViewPager2(getContext())
        viewPager.id = R.id.viewPager
        viewPager.visibility = View.GONE
        addView(viewPager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        dotIndicator = DotIndicator(getContext())
        dotIndicator.id = R.id.viewPagerIndicator
        val indicatorLayoutParam = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        indicatorLayoutParam.bottomMargin = context.keyLine0()
        indicatorLayoutParam.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        dotIndicator.visibility = View.GONE
        addView(dotIndicator, indicatorLayoutParam)
        pagerAdapter = PagerAdapter(this, interactionListener)
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The adapter loops, so a pager position must be mapped back to its entry index
                // before the dots move.
                val realIndex = pagerAdapter.toEntryIndex(position)
                dotIndicator.selectPage(realIndex, true)
            }
        })
        viewPager.adapter = pagerAdapter
    }

    /**
     * getContext() returns the wrapper built in the constructor, so this cast holds, and its base
     * is the context the view was created with.
     */
    private val hostContext: Context
        get() = (context as ContextThemeWrapper).baseContext

    /**
     * Every option is read at the moment of the tap, so setters called after loading still take
     * effect. EXTRA_OPEN_WITH is added only when a result is given.
     */
    private fun launchViewer(parentTag: VdpResult?) {
        val intent = Intent(getContext(), CarSessionViewerActivity::class.java)
        intent.putExtra("EXTRA_VDP_ID", vdpId)
        parentTag?.let {
            intent.putExtra("EXTRA_OPEN_WITH", parentTag)
        }
        intent.putExtra("EXTRA_CAR_NAME", carName)
        intent.putExtra("EXTRA_TOOLBAR_COLOR", toolbarColor)
        intent.putExtra("EXTRA_TOOLBAR_CONTENT_COLOR", toolbarContentColor)
        intent.putExtra("EXTRA_ENABLE_MOTION", motionEnabled)
        intent.putExtra("EXTRA_ENABLE_PAGER_CONTROLS", pagerControlsEnabled)
        intent.putExtra("EXTRA_DISPLAY_FYUSE_STANDALONE", displayFyuseStandalone)
        intent.putExtra("EXTRA_IMAGE_URLS", imageUrls)
        intent.putExtra("EXTRA_PROGRESSIVE_LOAD", progressiveLoad)
        // The view's own context is the theme wrapper; the activity it was made for is its base.
        val context = hostContext
        if (context is Activity) {
            context.startActivityForResult(intent, requestCode)
        } else {
            context.startActivity(intent)
        }
    }

    /**
     * Turns each section result into an entry whose view type comes from
     * ListImageViewHolder.createDataList(). It is used as the item factory for ResultListBuilder
     * sections.
     */
    private object EntryMapper : Function1<VdpResult, AdapterEntry<VdpResult>> {
        override fun invoke(data: VdpResult): AdapterEntry<VdpResult> {
            return ListImageViewHolder.createDataList().withData(data)
        }
    }

    // Measures and lays out the view again after each layout request
    private val layoutRunnable = Runnable {
        // Measures with EXACTLY at the current width and height, so the view keeps its size and
        // only its children are laid out again.
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        layout(left, top, right, bottom)
    }

    private var observer: Observer<NetworkDataRepository.SessionData> =
        Observer {
            if (it != null) {
                loaded = it.hasFrames
                showResult(it)
            } else {
                viewPager.adapter = tagLoader
                dotIndicator.numberOfDots = 0
                viewPager.visibility = View.VISIBLE
                spinner.visibility = View.GONE
            }
        }

    /**
     * Entries are built in this order: the master item (view type 3) if present, then the interior
     * entry (type 5313) if masterSelected, then one section per category in Categories.categories
     * order. For example, a master item plus masterSelected gives the master at index 0 and the
     * interior at index 1, with sections after them.
     */
    private fun showResult(result: NetworkDataRepository.SessionData) {
        val list = mutableListOf<AdapterEntry<VdpResult>>()
        this.result = result
        result.masterItem?.let {
            list.add(AdapterEntry<VdpResult>(3).withData(it))
        }
        if (result.masterSelected) {
            // interior entry
            val entry =
                AdapterEntry<VdpResult>(5313)
            val masterItem = VdpResult()
            masterItem.fyuseId = "interior"
            masterItem.vdpId = result.path
            // Both the thumbnail and the source point at the same image URL, derived from the
            // session path.
            masterItem.thumbnailUrl = ApiPaths.imageUrl(masterItem.vdpId)
            masterItem.sourceId = ApiPaths.imageUrl(masterItem.vdpId)
            // Tags are grouped by category, and each quick category gets its count, or 0 when it
            // has no tags. For example, tags in categories A, A and B give A=2 and B=1, and every
            // other quick category gets 0.
            val tags = result.tags?.groupBy { it.tag().getCategory() } ?: mapOf()
            for (category in NetworkDataRepository.QUICK_CATEGORIES) {
                masterItem.tagsCount[category] = tags[category]?.count() ?: 0
            }
            list.add(entry.withData(masterItem))
        }
        result.itemsByType?.let {
            for (what in Categories.categories) {
                with(ResultListBuilder) { list.addSection(context, it, what, itemFactory = EntryMapper) }
            }
        }
        showEntries(list)
    }

    private fun showEntries(viewPagerEntries: List<AdapterEntry<VdpResult>>) {
        // Entries are set before the dot count, so the indicator matches the list. Jumping to
        // loopedCount without animation lands on the position that findPosition also uses for
        // entry 0.
        pagerAdapter.entries = viewPagerEntries
        dotIndicator.numberOfDots = viewPagerEntries.size
        viewPager.setCurrentItem(pagerAdapter.loopedCount, false)
        viewPager.visibility = View.VISIBLE
        dotIndicator.visibility = View.VISIBLE
        spinner.visibility = View.GONE
    }

    @KeepLib
    fun clear() {
        // Only detaches the observer; the pager keeps whatever it is showing.
        resultLiveData?.removeObserver(observer)
    }

    @KeepLib
    fun loadImageURLs(vararg imageURLs: String) {
        // URL mode: taps are enabled immediately, and the pager adapter is restored in case the
        // placeholder adapter had replaced it. vdpId is left unchanged.
        imageUrls = imageURLs
        loaded = true
        viewPager.adapter = pagerAdapter
        showEntries(with(ResultListBuilder) { ArrayList<AdapterEntry<VdpResult>>().appendImages(imageURLs) })
    }

    @KeepLib
    fun loadViaVDPId(vdpId: String) {
        // Resets to the spinner and empties the entries. The previous LiveData is detached before
        // the new one is observed, so an older load cannot overwrite this one.
        loaded = false
        this.vdpId = vdpId
        spinner.visibility = View.VISIBLE
        viewPager.visibility = View.GONE
        dotIndicator.visibility = View.GONE
        viewPager.adapter = pagerAdapter
        pagerAdapter.entries = listOf()
        resultLiveData?.removeObserver(observer)
        resultLiveData = repository.loadSession(vdpId)
        // With a LifecycleOwner host, the observation follows that owner's lifecycle.
        if (hostContext is LifecycleOwner) {
            (hostContext as LifecycleOwner).let {
                resultLiveData?.observe(it, observer)
            }
        } else {
            // observeForever keeps the observer until clear() or the next load removes it.
            resultLiveData?.observeForever(observer)
        }
    }

    override fun onClick(v: View) {
        var tag = v.tag
        // The VdpResult is taken from the clicked view's tag, or else from its parent's tag. If
        // neither is a VdpResult, the viewer opens with no preselection.
        tag = tag as? VdpResult ?: (v.parent as? View)?.tag
        // Needs a non-empty vdpId or URL mode, and loaded data, before launching.
        if (!TextUtils.isEmpty(vdpId) || imageUrls != null) {
            if (loaded) {
                launchViewer(tag as? VdpResult)
            }
        }
    }

    override fun requestLayout() {
        // Each call posts another full measure-and-layout pass to run after the current one.
        super.requestLayout()
        post(layoutRunnable)
    }

    @KeepLib
    fun setDisplayFyuseStandalone(displayFyuseStandalone: Boolean) {
        this.displayFyuseStandalone = displayFyuseStandalone
    }

    @KeepLib
    fun setEnableMotion(enableMotion: Boolean) {
        this.motionEnabled = enableMotion
    }

    @KeepLib
    fun setEnablePagerControl(enablePagerControl: Boolean) {
        pagerControlsEnabled = enablePagerControl
    }

    fun setProgressiveLoad(progressiveLoad: Boolean) {
        this.progressiveLoad = progressiveLoad
    }

    @KeepLib
    fun setResultData(result: Serializable?) {
        if (result != null && result is VdpResult) {
            // Selects the page whose entry has the same vdpId, using the default smooth scroll.
            // With no match, findPosition returns loopedCount, which is entry 0.
            viewPager.setCurrentItem(pagerAdapter.findPosition(result))
        }
    }

    @KeepLib
    fun setTitle(title: String) {
        carName = title
    }

    @KeepLib
    fun setToolbarColor(toolbarColor: String) {
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for strings it cannot parse.
        this.toolbarColor = Color.parseColor(toolbarColor)
    }

    @KeepLib
    fun setToolbarContentColor(toolbarContentColor: String) {
        this.toolbarContentColor = Color.parseColor(toolbarContentColor)
    }

    /**
     * Picks one of two holder kinds by view type and wires taps back to the gallery view and the
     * interaction listener.
     */
    class PagerAdapter(
        private val clickListener: View.OnClickListener,
        private val interactionListener: InteractionListener
    ) :
        LoopingPagerAdapter<VdpResult, RecyclerView.ViewHolder>() {
        /**
         * This is a linear scan where the first vdpId match wins. It returns a position in the
         * first looped copy, offset by loopedCount.
         */
        fun findPosition(vdpResult: VdpResult): Int {
            for (i in entries.indices) {
                if (getEntry(i).data.vdpId == vdpResult.vdpId) {
                    return loopedCount + i
                }
            }
            return loopedCount
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, entryIndex: Int) {
            // Image holders get the gallery view as click listener and their data as the tag
            // view's tag, which is where onClick reads the VdpResult from. Both kinds bind with an
            // empty payload list.
            if (viewHolder is GalleryImageViewHolder) {
                viewHolder.setListener(interactionListener)
                val data =
                    getEntry(entryIndex).data
                val payloads = listOf<Tag2DTracker>()
                viewHolder.bind(data, payloads)
                viewHolder.binding.tagView.setOnProtectedSingleClickListener(
                    clickListener
                )
                viewHolder.binding.tagView.setTag(data)
                viewHolder.binding.tagView.photoViewEnabled = false
            } else if (viewHolder is GalleryViewHolder) {
                viewHolder.setListener(interactionListener)
                val data = getEntry(entryIndex).data
                val payloads = listOf<VdpResult>()
                viewHolder.bind(data, payloads)
                viewHolder.binding.image.setOnProtectedSingleClickListener(
                    clickListener
                )
            }
        }

        /**
         * Every view type except 5313, including 3 for the master item, gets a
         * GalleryImageViewHolder.
         */
        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // 5313 marks the interior entry
            return if (viewType == 5313)
                GalleryViewHolder.createViewHolder(viewGroup)
            else
                GalleryImageViewHolder.create(viewGroup)
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)
            // Holders implementing ViewRecyclable release their item view after the base adapter's
            // recycle step.
            if (holder is ViewRecyclable) {
                holder.recycle(holder.itemView)
            }
        }
    }

    companion object {
        private const val DEFAULT_REQUEST_CODE = 2890
    }
}
