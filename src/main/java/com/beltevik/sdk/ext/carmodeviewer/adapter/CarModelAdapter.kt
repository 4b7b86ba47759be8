/*
 * Pages a looping pager over adapter entries whose data is a VdpResult, ViewerState or other
 * object, picking a view holder per entry type. Every created holder gets the shared interaction
 * listener. The lookup methods turn a result or tracker into an adapter position offset by
 * loopedCount. setInitialPerspective only affects 360-view holders created after it is called.
 */
package com.beltevik.sdk.ext.carmodeviewer.adapter

import android.view.ViewGroup
import androidx.annotation.RestrictTo
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeviewer.binding.ItemBinder
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult
import com.beltevik.sdk.ext.carmodeviewer.model.ViewerState
import com.beltevik.sdk.ext.carmodeviewer.results.TagMatcher
import com.beltevik.sdk.ext.carmodeviewer.viewholder.FyuseViewHolder2
import com.beltevik.sdk.ext.carmodeviewer.viewholder.GalleryViewHolder
import com.beltevik.sdk.ext.carmodeviewer.viewholder.ImagePagerViewHolder
import com.beltevik.sdk.ext.carmodeviewer.viewholder.InteractionListener
import com.beltevik.sdk.ext.carmodeviewer.viewholder.LoopingPagerAdapter
import com.beltevik.sdk.ext.carmodeviewer.binding.ViewRecyclable
import com.beltevik.sdk.ext.taggingviewer.widget.TaggableRemoteFyuseView
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

@RestrictTo(RestrictTo.Scope.LIBRARY)
class CarModelAdapter(private val interactionListener: InteractionListener): LoopingPagerAdapter<Any, RecyclerView.ViewHolder>() {

    private var fyuseView: TaggableRemoteFyuseView? = null
    // -1 means no initial perspective has been set
    private var initialPerspective: Float = -1f

    /**
     * Returns loopedCount plus the index of the first VdpResult entry with the same vdpId and
     * sourceId, so with loopedCount 100 and a match at entry 2 it returns 102. With no match it
     * returns loopedCount, the same as the first entry. ViewerState entries are never matched, and
     * two null ids count as equal.
     */
    fun indexOfVdpResult(vdpResult: VdpResult): Int {
        var index = loopedCount

        for (i in 0 until entries.size) {
            val item = getEntry(i).data
            if (item is VdpResult && item.vdpId == vdpResult.vdpId && item.sourceId == vdpResult.sourceId) {
                index = loopedCount + i
                break
            }
        }
        return index
    }

    /**
     * Same search as indexOfVdpResult, but an entry matches when TagMatcher says the tracker
     * belongs to that VdpResult. Returns loopedCount when nothing matches.
     */
    fun indexOfTracker(tracker: Tag2DTracker): Int {
        var index = loopedCount

        for (i in 0 until entries.size) {
            val item = getEntry(i).data
            if (item is VdpResult && with(TagMatcher) { tracker.matchesTag(item) }) {
                index = loopedCount + i
                break
            }
        }
        return index
    }

    fun setInitialPerspective(initialPerspective: Float) {
        this.initialPerspective = initialPerspective
    }

    /**
     * Index of the page's category among the categories in entry order, for one dot per category.
     */
    fun categoryIndexOf(position: Int): Int {
        // Rebuilt on every call from the entries' titles, keeping first-seen order. Titles A, A, B
        // give [A, B], so a page titled B yields 1. Null titles form one category of their own.
        val categories = entries.map { categoryOf(it.data) }.distinct()
        return categories.indexOf(categoryOf(getEntry(position).data))
    }

    private fun categoryOf(data: Any): String? = when (data) {
        is ViewerState -> data.vdpResult.title
        is VdpResult -> data.title
        else -> null
    }

    override fun getItemViewType(position: Int) = getEntry(position).type

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Passes an empty payload list, so binders always do a full bind here.
        if (holder is ItemBinder<*>) {
            (holder as ItemBinder<Any>).bind(getEntry(position).data, emptyList())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = when (viewType) {
            // Only the latest 360-view holder is kept in fyuseView. The perspective is applied
            // only when it differs from the -1 marker.
            1 -> FyuseViewHolder2.create(parent).also {
                fyuseView = it.binding.fyuseView
                it.setInteractionListener(interactionListener)
                if (initialPerspective != -1f) {
                    it.binding.fyuseView.overwriteInitialPerspective(initialPerspective)
                }
            }
            5313 -> GalleryViewHolder.createViewHolder(parent, true).also {
                it.setListener(interactionListener)
            }
            else -> ImagePagerViewHolder.create(parent).also {
                it.setInteractionListener(interactionListener)
            }
        }
        return holder
    }

    /**
     * Clears fyuseView when any 360-view holder is recycled.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is ViewRecyclable) {
            holder.recycle(holder.itemView)
        }
        if (holder is FyuseViewHolder2) {
            fyuseView = null
        }
    }
}
