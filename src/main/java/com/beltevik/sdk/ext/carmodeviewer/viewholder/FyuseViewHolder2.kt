package com.beltevik.sdk.ext.carmodeviewer.viewholder

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RestrictTo
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import coil.request.ImageResult
import com.beltevik.sdk.common.rendering.AutoFitMode
import com.beltevik.sdk.ext.carmodeviewer.R
import com.beltevik.sdk.ext.carmodeviewer.databinding.Carmodeviewer360ButtonBinding
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerDamageInfoBinding
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerFeatureInfoBinding
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerInteriorButtonBinding
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerPagerItemFyuseBinding
import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry
import com.beltevik.sdk.ext.carmodeviewer.internal.model.RemoteVDPResult
import com.beltevik.sdk.ext.carmodeviewer.model.ViewerState
import com.beltevik.sdk.ext.carmodeviewer.model.getDamagesCount
import com.beltevik.sdk.ext.carmodeviewer.model.getFeaturesCount
import com.beltevik.sdk.ext.carmodeviewer.results.setTextOrHide
import com.beltevik.sdk.ext.carmodeviewer.binding.ItemBinder
import com.beltevik.sdk.ext.carmodeviewer.binding.ViewRecyclable
import com.beltevik.sdk.ext.taggingviewer.widget.internal.utils.loadImage
import com.beltevik.sdk.ext.ui.doOnApplyMarginSystemWindowInsets
import com.beltevik.sdk.ext.ui.setOnProtectedSingleClickListener
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.viewer.FyuseException
import com.beltevik.sdk.viewer.FyuseViewer
import com.beltevik.sdk.viewer.Quality
import com.beltevik.sdk.viewer.RequestListener
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import com.beltevik.sdk.viewer.listener.OnTagClickListener
import com.beltevik.sdk.viewer.request.target.Target
import java.util.Locale

/**
 * Describes the ViewHolder for an individual resource
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class FyuseViewHolder2
private constructor(itemView: View) : RecyclerView.ViewHolder(itemView), ItemBinder<ViewerState>,
    ViewRecyclable, RequestListener, OnTagClickListener, View.OnClickListener {
    /**
     * Interaction listener
     */
    private var interactionListener: InteractionListener? = null

    /**
     * Instance of the Target for loading a fyuse file
     */
    private var target: Target? = null

    /**
     * Manifest and layout bindings
     */
    val binding: CarmodeviewerPagerItemFyuseBinding = CarmodeviewerPagerItemFyuseBinding.bind(itemView)
    private val fyuseIndicatorBinding: Carmodeviewer360ButtonBinding = binding.fyuseIndicatorContainer
    private val interiorBinding: CarmodeviewerInteriorButtonBinding = binding.interiorIndicatorContainer
    private val featureBinding: CarmodeviewerFeatureInfoBinding = binding.featureIndicatorContainer
    private val damageBinding: CarmodeviewerDamageInfoBinding = binding.damageIndicatorContainer

    init {
        // Assigning click listeners for the indicators
        damageBinding.damageIndicatorContainer.setOnProtectedSingleClickListener(this)
        featureBinding.featureIndicatorContainer.setOnProtectedSingleClickListener(this)

        // Setting up the view
        binding.fyuseView.setAutoFitting(AutoFitMode.ZOOM_TO_FIT)
        binding.fyuseView.setEnforceAspectRatio(false)

        // Setting any viewer specific events
        binding.fyuseView.setTagClickListener(this)
        fyuseIndicatorBinding.fyuseIndicatorContainer.setOnProtectedSingleClickListener(this)
        fyuseIndicatorBinding.fyuseIndicatorContainer.visibility = View.VISIBLE
        interiorBinding.interiorIndicatorContainer.setOnProtectedSingleClickListener(this)
        // Only the interior icon shows, without its label.
        interiorBinding.interiorIndicatorText.visibility = View.GONE

        // The three indicator groups are anchored to different corners (top-end, bottom-end,
        // bottom-start) so they do not overlap, and each one's margins follow the system window
        // insets.
        binding.indicatorContainer.doOnApplyMarginSystemWindowInsets(Gravity.TOP, Gravity.END)
        fyuseIndicatorBinding.fyuseIndicatorContainer.doOnApplyMarginSystemWindowInsets(
            Gravity.BOTTOM, Gravity.END
        )
        interiorBinding.interiorIndicatorContainer.doOnApplyMarginSystemWindowInsets(
            Gravity.BOTTOM, Gravity.START
        )
    }

    /**
     * @return the current perspective
     */
    fun getPerspective(): Float {
        // bind feeds ViewerState.perspective back through overwriteInitialPerspective, so a value
        // read here can restore the angle.
        return binding.fyuseView.currentPerspective
    }

    /**
     * Cleans the FyuseView when its recycled
     * @param itemView Passed itemView
     */
    override fun recycle(itemView: View) {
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
     * Binds the data to the FyuseView or the image and to the indicators
     * @param data The state to display
     */
    override fun bind(data: ViewerState, payloads: List<Any>) {
        //Set some tags to the view in order to give the opportunity for the Listener to return the object with their click
        fyuseIndicatorBinding.fyuseIndicatorContainer.tag = data.vdpResult
        interiorBinding.interiorIndicatorContainer.tag = data.vdpResult
        damageBinding.damageIndicatorContainer.tag = data.vdpResult
        featureBinding.featureIndicatorContainer.tag = data.vdpResult

        // if it is a fyuse display the resource otherwise switch to hires image
        if (data.displayAsFyuse) {
            binding.image.visibility = View.GONE
            binding.fyuseView.visibility = View.VISIBLE
            // A transparent placeholder keeps an opaque block from covering the page before the
            // first frame arrives.
            binding.fyuseView.setPlaceholder(ColorDrawable(Color.TRANSPARENT))
            // -1f means no saved perspective. Only a real value overrides the viewer's own
            // starting angle.
            if (data.perspective != -1f) {
                binding.fyuseView.overwriteInitialPerspective(data.perspective)
            }
            binding.fyuseView.setEnableMotion(data.motionEnabled)
            // The target is kept so recycle can clear this request when the holder is reused.
            target = FyuseViewer.with(itemView.context)
                .load(data.modelName)
                .full(true)
                .quality(Quality.MEDIUM_RES)
                .loadTags(true)
                .listener(this)
                .into(binding.fyuseView)
        } else {
            binding.image.visibility = View.VISIBLE
            // Clears the previous item's bitmap so a reused holder does not show it before the
            // placeholder appears.
            binding.image.setImageDrawable(null)
            binding.fyuseView.visibility = View.GONE
            // reset the load error state of the image
            binding.image.setTag(R.id.errorTag, null)
            binding.image.loadImage(data.sourceId) {
                placeholder(ColorDrawable(binding.image.context.getThemeColor(R.attr.colorPrimary)))
                error(R.drawable.fyu_not_found)
                crossfade(true)
                listener(object : ImageRequest.Listener {
                    override fun onCancel(request: ImageRequest) {
                        // do nothing on cancel
                    }

                    override fun onError(request: ImageRequest, throwable: Throwable) {
                        // mark the image as failed to load
                        binding.image.setTag(R.id.errorTag, true)
                    }

                    override fun onStart(request: ImageRequest) {
                        // do nothing on start
                    }

                    override fun onSuccess(
                        request: ImageRequest,
                        metadata: ImageResult.Metadata
                    ) {
                        // mark the image as loaded
                        binding.image.setTag(R.id.errorTag, false)
                    }
                })
            }
        }

        //Set/Hide the features and damages with the value
        featureBinding.featureIndicatorContainer.setTextOrHide(
            data.getFeaturesCount()
        ) {
            // Locale.US keeps the count in ASCII digits whatever the device locale is.
            featureBinding.featureIndicatorText.text =
                String.format(Locale.US, "%d", it)
        }
        damageBinding.damageIndicatorContainer.setTextOrHide(
            data.getDamagesCount()
        ) {
            damageBinding.damageIndicatorText.text =
                String.format(Locale.US, "%d", it)
        }
        //Check and allow for us to go into the interior mode/dialog
        if (data.vdpResult.selected) {
            // The interior button is shown only for a selected result. Both branches set
            // visibility because holders are reused.
            interiorBinding.interiorIndicatorContainer.visibility = View.VISIBLE
        } else {
            interiorBinding.interiorIndicatorContainer.visibility = View.GONE
        }
    }

    /**
     * Executed whenever the fyuse is clicked outside of any tag
     */
    override fun noTagClick() {
        // A tap on the fyuse that hits no tag dismisses the viewer.
        interactionListener?.onDismiss()
    }

    /**
     * Called whenever the FyuseIndicator/DamageIndicator/FeatureIndicator/InteriorIndicator is clicked
     */
    override fun onClick(v: View) {
        //For featured feature/damage, fyuse view click. They hold the RemoteVDPResult to trigger the thumbnail click
        when (v.id) {
            // This is a hard cast, so it relies on bind having set the tag to data.vdpResult. A
            // click before bind would throw.
            R.id.fyuseIndicatorContainer ->
                interactionListener?.onFullscreen(v.tag as RemoteVDPResult)

            // This soft cast passes null to onProductClicked when the tag is not a
            // RemoteVDPResult. "damages" and "features" tell the listener which list was tapped.
            R.id.damageIndicatorContainer ->
                interactionListener?.onDamageClick("damages", v.tag as? RemoteVDPResult)

            R.id.featureIndicatorContainer ->
                interactionListener?.onDamageClick("features", v.tag as? RemoteVDPResult)

            // This is a hard cast like the 360 indicator's, and it relies on the tag set in bind.
            R.id.interiorIndicatorContainer ->
                interactionListener?.onInteriorFullscreen(v.tag as RemoteVDPResult)
        }
    }

    /**
     * Executed whenever the fyuse fails to load
     * @param exception FyuseException included
     * @param model Instance of model that was passed to load
     */
    override fun onLoadFailed(exception: FyuseException?, model: Any?): Boolean {
        //Do nothing intentionally
        return false
    }

    /**
     * Reports the progress of the download
     * @param progress the current progress
     */
    override fun onProgress(progress: Int) {
        //Do nothing intentionally
    }

    /**
     * Called when a resource is ready
     * @param resource object that was passed to the request
     */
    override fun onResourceReady(resource: Any?): Boolean {
        //Do nothing intentionally
        return false
    }

    /**
     * Forwards the clicked tag to the interaction listener
     * @param tag Passes what tag was triggered
     */
    override fun onTagClick(tag: Tag2DTracker) {
        // Tag clicks are forwarded unchanged. Nothing happens if no listener is set.
        interactionListener?.onTagClick(tag)
    }

    companion object {
        /**
         * Represents the ViewType for the Fyuse Viewerholder
         */
        const val VIEW_TYPE = 1

        /**
         * Creates a new FyuseViewHolder2
         * @param parent The parent viewgroup
         */
        fun create(parent: ViewGroup): FyuseViewHolder2 {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater
                .inflate(
                    R.layout.carmodeviewer_pager_item_fyuse,
                    parent,
                    false
                )
            return FyuseViewHolder2(
                view
            )
        }

        /**
         * Creates an AdapterEntry for FyuseViewHolder2
         */
        fun createItemWrapper(): AdapterEntry<ViewerState> {
            // VIEW_TYPE 1 must stay distinct from ImagePagerViewHolder's 3.
            return AdapterEntry(
                VIEW_TYPE
            )
        }
    }
}
