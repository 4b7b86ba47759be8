package com.beltevik.sdk.ext.carmodeviewer.viewholder

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RestrictTo
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeviewer.R
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerPagerItemImageBinding
import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry
import com.beltevik.sdk.ext.carmodeviewer.internal.model.RemoteVDPResult
import com.beltevik.sdk.ext.carmodeviewer.warning.WarningOverlay
import com.beltevik.sdk.ext.carmodeviewer.data.network.NetworkDataRepository
import com.beltevik.sdk.ext.carmodeviewer.internal.repository.getImagePlaceholderOverlay
import com.beltevik.sdk.ext.carmodeviewer.results.loadItem
import com.beltevik.sdk.ext.carmodeviewer.binding.ItemBinder
import com.beltevik.sdk.ext.carmodeviewer.binding.ViewRecyclable
import com.beltevik.sdk.ext.ui.doOnApplyMarginSystemWindowInsets
import com.beltevik.sdk.ext.ui.setOnProtectedSingleClickListener
import com.beltevik.sdk.ext.utils.getSupportThemeTintedVectorDrawable
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.visible
import com.beltevik.sdk.viewer.FyuseViewer
import com.beltevik.sdk.viewer.internal.request.target.Target
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

/**
 * Describes the ViewHolder for images non-damaged or damaged
 */
@RestrictTo(
    RestrictTo.Scope.LIBRARY
)
class ImagePagerViewHolder
private constructor(itemView: View) : RecyclerView.ViewHolder(itemView), ItemBinder<RemoteVDPResult>,
    ViewRecyclable, View.OnClickListener {
    /**
     * Interaction listener
     */
    private var interactionListener: InteractionListener? = null

    /**
     * Instance of the Target for loading a fyuse file
     */
    private var target: Target<*>? = null


    /**
     * Manifest and layout bindings
     */
    val binding: CarmodeviewerPagerItemImageBinding = CarmodeviewerPagerItemImageBinding.bind(itemView)

    init {
        val tagView = binding.tagView
        tagView.enableCardLook = false
        tagView.setAudioActiveDrawable(
            AppCompatResources.getDrawable(
                tagView.context,
                R.drawable.fyu_ico_pause
            )
        )
        // The tag view asks this producer for a warning overlay per tag.
        tagView.tagProducer = ImageTagProducer
        // Both views share one handler, which tells them apart by tag rather than id, so either
        // one raises onVdpFyuseClicked.
        binding.fyuseIndicator.setOnProtectedSingleClickListener(this)
        binding.playButton.setOnProtectedSingleClickListener(this)
        // Keeps the indicator at bottom-end clear of the system window insets.
        binding.fyuseIndicator.doOnApplyMarginSystemWindowInsets(
            Gravity.BOTTOM, Gravity.END
        )
    }

    /**
     * Cleans the FyuseView when its recycled
     * @param itemView Passed itemView
     */
    override fun recycle(itemView: View) {
        // When no target is held there is nothing to release.
        target?.let {
            FyuseViewer.with(itemView.context)
                .clear(it)
        }
    }

    /**
     * Set the interactionListener
     * @param interactionListener Sets the listener
     */
    fun setInteractionListener(interactionListener: InteractionListener) {
        this.interactionListener = interactionListener
    }

    /**
     * Binds the data to the tag view and the indicators
     * @param data The result to display
     */
    override fun bind(data: RemoteVDPResult, payloads: List<Any>) {
        //Set some tags to the view in order to give the opportunity for the Listener to return the object with their click
        binding.fyuseIndicator.tag = data
        binding.playButton.tag = data

        val context = binding.fyuseIndicator.context
        // The placeholder colour is applied before loadItem starts, so the themed colour is what
        // shows while the item loads.
        binding.tagView.defaultPlaceHolderColor = context.getThemeColor(R.attr.colorImmersiveBackground)
        binding.tagView.loadItem(vdpResult = data)
        // Every branch sets both playButton and fyuseIndicator visibility because holders are
        // reused and would otherwise keep the previous item's state. "video" and "audio" show the
        // play button, "fyuse" hides it, and any other id hides both.
        when (data.fyuseId) {
            "video" -> {
                binding.playButton.visible()
                //Set image of the button and make it visible
                binding.fyuseIndicator.visible()
                binding.fyuseIndicator.setImageDrawable(
                    context.getSupportThemeTintedVectorDrawable(
                        resId = R.drawable.cmv_ico_play_circle,
                        attrRes = R.attr.colorOnOverlay
                    )
                )
            }
            "fyuse" -> {
                //Set image of the button and make it visible
                binding.fyuseIndicator.visible()
                binding.fyuseIndicator.setImageDrawable(
                    context.getSupportThemeTintedVectorDrawable(
                        resId = R.drawable.cmv_ico_fyuse_indicator,
                        attrRes = R.attr.colorOnOverlay
                    )
                )
                binding.playButton.gone()
            }
            "audio" -> {
                binding.playButton.visible()
                //Set image of the button and make it visible
                binding.fyuseIndicator.visible()
                binding.fyuseIndicator.setImageDrawable(
                    context.getSupportThemeTintedVectorDrawable(
                        resId = R.drawable.cmv_ico_audio,
                        attrRes = R.attr.colorOnOverlay
                    )
                )
            }
            else -> {
                // hide 360
                // Make invisible
                binding.playButton.gone()
                binding.fyuseIndicator.gone()
            }
        }
    }

    /**
     * Called whenever the fyuse indicator or the play button is clicked
     */
    override fun onClick(v: View) {
        val tag = v.tag
        // Views whose tag is not a RemoteVDPResult, such as views not yet bound, are ignored
        // rather than reported.
        if (tag is RemoteVDPResult) {
            interactionListener?.onFullscreen(tag)
        }
    }

    companion object {
        /**
         * Represents the ViewType for the Image Viewholder
         */
        const val VIEW_TYPE = 3

        /**
         * Creates a new ImagePagerViewHolder
         * @param parent The parent viewgroup
         */
        fun create(parent: ViewGroup): ImagePagerViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // attachToRoot is false because RecyclerView attaches item views itself; parent only
            // supplies layout params.
            val view = inflater
                .inflate(
                    R.layout.carmodeviewer_pager_item_image,
                    parent,
                    false
                )
            return ImagePagerViewHolder(
                view
            )
        }

        /**
         * Creates an AdapterEntry for ImagePagerViewHolder
         */
        fun createItemWrapper(): AdapterEntry<RemoteVDPResult> {
            // The entry carries VIEW_TYPE 3, which must differ from FyuseViewHolder2's 1 so the
            // adapter picks the right holder.
            return AdapterEntry(
                VIEW_TYPE
            )
        }
    }
}

/**
 * Internal use only
 *
 * Produces the needed specific tag overlay for warnings during the Listing view
 */
private object ImageTagProducer : (String, Tag2DTracker) -> WarningOverlay {
    /**
     * The default overlay depends on the tag's objectType, with fyu_ico_feature handed to
     * getImagePlaceholderOverlay.
     */
    override fun invoke(tagId: String, tagList: Tag2DTracker): WarningOverlay {
        return WarningOverlay(
            tagId,
            tagList,
            getImagePlaceholderOverlay(
                NetworkDataRepository,
                tagList.tag().getCategory(),
                R.drawable.fyu_ico_feature
            )
        )
    }
}
