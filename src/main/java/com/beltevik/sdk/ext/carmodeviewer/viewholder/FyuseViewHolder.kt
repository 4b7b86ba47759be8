/*
 * Shows one ViewerState in a RecyclerView row as an interactive viewer. create inflates the row,
 * the init block sizes the container from the screen width and installs tag handling, and bind
 * loads the model named by the state into the viewer. Taps on a tag, and taps that hit no tag, go
 * to the InteractionListener passed to setListener. If no listener was set, those taps are
 * dropped. The load callbacks do nothing and return false.
 */
package com.beltevik.sdk.ext.carmodeviewer.viewholder

import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RestrictTo
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeviewer.R
import com.beltevik.sdk.ext.carmodeviewer.binding.ItemBinder
import com.beltevik.sdk.ext.carmodeviewer.data.network.getIntOrDefault
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerListItemFyuseBinding
import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry
import com.beltevik.sdk.ext.carmodeviewer.model.ViewerState
import com.beltevik.sdk.ext.carmodeviewer.data.network.NetworkDataRepository
import com.beltevik.sdk.ext.carmodeviewer.warning.WarningOverlay
import com.beltevik.sdk.viewer.FyuseException
import com.beltevik.sdk.viewer.FyuseViewer
import com.beltevik.sdk.viewer.Quality
import com.beltevik.sdk.viewer.RequestListener
import com.beltevik.sdk.viewer.listener.OnTagClickListener
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class FyuseViewHolder private constructor(itemView: View) :
    RecyclerView.ViewHolder(itemView), ItemBinder<ViewerState>, RequestListener,
    OnTagClickListener {

    companion object {
        const val VIEW_TYPE = 1

        fun create(parent: ViewGroup): FyuseViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.carmodeviewer_list_item_fyuse, parent, false)
            return FyuseViewHolder(view)
        }

        /**
         * Returns an entry that carries only VIEW_TYPE and no item data.
         */
        fun createDataList(): AdapterEntry<ViewerState> {
            return AdapterEntry(
                VIEW_TYPE
            )
        }
    }

    private val binding: CarmodeviewerListItemFyuseBinding =
        CarmodeviewerListItemFyuseBinding.bind(itemView)
    private var listener: InteractionListener? = null

    init {
        val screenWidth = itemView.context.resources.displayMetrics.widthPixels
        val isPortraitMode =
            itemView.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // Worked example: a 1080px-wide portrait screen gives 1080 × 1.0 × 9 / 16 = 607.5,
        // truncated to 607px. A 1920px-wide landscape screen gives 1920 × 0.66 × 9 / 16 = 712.8,
        // truncated to 712px.
        val multiplier = if (isPortraitMode) 1.0 else 0.66
        binding.fyuseView.setEnforceAspectRatio(false)
        binding.fyuseView.setTagClickListener(this)
        // Each tag is drawn as a WarningOverlay. Its icon is looked up by the tag's category in
        // CATEGORY_ICONS, and fyu_ico_feature is used when that category has no entry.
        binding.fyuseView.setTagProducer { fyuseView, tracker ->
            WarningOverlay(
                fyuseView, tracker,
                NetworkDataRepository.CATEGORY_ICONS.getIntOrDefault(
                    tracker.tag().getCategory(),
                    R.drawable.fyu_ico_feature
                )
            )
        }
        val layoutParams = binding.itemContainer.layoutParams
        // 16:9 container, scaled down in landscape
        layoutParams.height = (screenWidth * multiplier * 9.0 / 16.0).toInt()
        // Assigning the params back to the view is what applies the new height. Changing the
        // fetched object alone is not enough.
        binding.itemContainer.layoutParams = layoutParams
    }

    /**
     * Reads the viewer's live perspective each time. bind accepts such a value back through
     * obj.perspective.
     */
    val perspective: Float
        get() = binding.fyuseView.currentPerspective

    fun setListener(interactionListener: InteractionListener) {
        listener = interactionListener
    }

    override fun bind(obj: ViewerState, payloads: List<Any>) {
        // -1 means no stored perspective. Any other value replaces the viewer's starting
        // perspective before the load begins.
        if (obj.perspective != -1f) {
            binding.fyuseView.overwriteInitialPerspective(obj.perspective)
        }
        binding.fyuseView.setEnableMotion(obj.motionEnabled)
        // Every bind starts a new full, low-resolution load that includes tags, with this holder
        // as the listener. A recycled holder therefore reloads for the newly bound model name.
        FyuseViewer.with(itemView.context)
            .load(obj.modelName)
            .full(true)
            .quality(Quality.LOW_RES)
            .listener(this)
            .loadTags(true)
            .into(binding.fyuseView)
    }

    /**
     * A tap that hits no tag is forwarded as a dismiss. Nothing happens if setListener was never
     * called.
     */
    override fun noTagClick() {
        listener?.onDismiss()
    }

    /**
     * A failed load is neither shown nor retried here; returning false is the only action.
     */
    override fun onLoadFailed(error: FyuseException?, model: Any?): Boolean {
        return false
    }

    override fun onProgress(progress: Int) {
        // nothing to do here
    }

    override fun onResourceReady(model: Any?): Boolean {
        return false
    }

    override fun onTagClick(tagTracker: Tag2DTracker) {
        listener?.onTagClick(tagTracker)
    }
}
