/*
 * Shows one VdpResult as a gallery page, made up of the tagged image, a 360 indicator, a play
 * button, and damage and feature count badges. The init block configures the tag view once and
 * sends taps on the indicator, the two badges and the play button to onClick. bind writes the
 * current result into each tappable view's tag. It then uses fyuseId and the SDK support value to
 * choose which controls are shown. onClick reads that tag back and turns each tap into an
 * InteractionListener call. With no listener set, taps do nothing.
 */
package com.beltevik.sdk.ext.carmodeviewer.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RestrictTo
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.ext.carmodeviewer.R
import com.beltevik.sdk.ext.carmodeviewer.binding.ItemBinder
import com.beltevik.sdk.ext.carmodeviewer.binding.ViewRecyclable
import com.beltevik.sdk.ext.carmodeviewer.data.network.NetworkDataRepository
import com.beltevik.sdk.ext.carmodeviewer.data.network.getIntOrDefault
import com.beltevik.sdk.ext.carmodeviewer.databinding.Carmodeviewer360ButtonBinding
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerDamageInfoBinding
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerFeatureInfoBinding
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerGalleryPagerItemImageBinding
import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult
import com.beltevik.sdk.ext.carmodeviewer.model.getDamagesCount
import com.beltevik.sdk.ext.carmodeviewer.model.getFeaturesCount
import com.beltevik.sdk.ext.carmodeviewer.results.loadItem
import com.beltevik.sdk.ext.carmodeviewer.results.setTextOrHide
import com.beltevik.sdk.ext.carmodeviewer.warning.WarningOverlay
import com.beltevik.sdk.ext.ui.setOnProtectedSingleClickListener
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.updateMargin
import java.util.Locale

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class GalleryImageViewHolder private constructor(itemView: View) :
    RecyclerView.ViewHolder(itemView), ItemBinder<VdpResult>, ViewRecyclable,
    View.OnClickListener {

    companion object {
        const val VIEW_TYPE = 3

        fun create(parent: ViewGroup): GalleryImageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.carmodeviewer_gallery_pager_item_image, parent, false)
            return GalleryImageViewHolder(view)
        }

        fun createDataList(): AdapterEntry<VdpResult> {
            return AdapterEntry(
                VIEW_TYPE
            )
        }
    }

    val binding: CarmodeviewerGalleryPagerItemImageBinding =
        CarmodeviewerGalleryPagerItemImageBinding.bind(itemView)
    private val fyuseBinding: Carmodeviewer360ButtonBinding = binding.fyuseIndicatorContainer
    private val featureBinding: CarmodeviewerFeatureInfoBinding = binding.featureIndicatorContainer
    private val damageBinding: CarmodeviewerDamageInfoBinding = binding.damageIndicatorContainer
    private var listener: InteractionListener? = null

    init {
        // The card look is turned off, and the placeholder uses the theme's background color
        // instead of a fixed color.
        binding.tagView.enableCardLook = false
        binding.tagView.defaultPlaceHolderColor =
            binding.tagView.context.getThemeColor(android.R.attr.colorBackground)
        binding.tagView.setAudioActiveDrawable(
            AppCompatResources.getDrawable(binding.tagView.context, R.drawable.fyu_ico_square))
        // Tags use the same overlay rule as FyuseViewHolder: the icon comes from CATEGORY_ICONS by
        // category, falling back to fyu_ico_feature.
        binding.tagView.tagProducer = { tagView, tracker ->
            WarningOverlay(
                tagView, tracker,
                NetworkDataRepository.CATEGORY_ICONS.getIntOrDefault(
                    tracker.tag().getCategory(),
                    R.drawable.fyu_ico_feature
                )
            )
        }
        // The feature badge's bottom margin is zeroed once, at creation, so bind never has to
        // reset it.
        featureBinding.featureIndicatorContainer.updateMargin { bottomMargin = 0 }
        // All four controls share this holder as their click handler, and onClick tells them apart
        // by view id.
        fyuseBinding.fyuseIndicatorContainer.setOnProtectedSingleClickListener(this)
        damageBinding.damageIndicatorContainer.setOnProtectedSingleClickListener(this)
        featureBinding.featureIndicatorContainer.setOnProtectedSingleClickListener(this)
        binding.playButton.setOnProtectedSingleClickListener(this)
    }

    override fun recycle(view: View) {
        // nothing to recycle
    }

    fun setListener(interactionListener: InteractionListener) {
        listener = interactionListener
    }

    override fun bind(obj: VdpResult, payloads: List<Any>) {
        // These tags are overwritten on every bind. After recycling, onClick therefore always
        // reads the item that is currently bound, and the holder needs no field for it.
        fyuseBinding.fyuseIndicatorContainer.tag = obj
        damageBinding.damageIndicatorContainer.tag = obj
        featureBinding.featureIndicatorContainer.tag = obj
        binding.playButton.tag = obj
        // The indicator shows only when fyuseId is exactly "fyuse" and getSdkSupport returns a
        // nonzero value; in that case the play button is hidden. Worked example: fyuseId "fyuse"
        // with support 0 takes the else branch. That branch hides the indicator and, because the
        // id is neither "video" nor "audio", also hides the play button.
        if ("fyuse" == obj.fyuseId && FyuseSDK.getSdkSupport() != 0) {
            binding.playButton.isVisible = false
            fyuseBinding.fyuseIndicatorContainer.isVisible = true
            // Both branches set the icon and the text visibility. This keeps a recycled holder
            // from showing the previous item's motion state.
            if (obj.motionEnabled) {
                fyuseBinding.fyuseIndicator.setImageDrawable(
                    ContextCompat.getDrawable(
                        fyuseBinding.fyuseIndicator.context,
                        R.drawable.cmv_ico_360
                    )
                )
                fyuseBinding.fyuseIndicatorText.setText(R.string.fyu_cmv_gallery_360_info)
                fyuseBinding.fyuseIndicatorText.isVisible = true
            } else {
                fyuseBinding.fyuseIndicator.setImageDrawable(
                    ContextCompat.getDrawable(
                        fyuseBinding.fyuseIndicator.context,
                        R.drawable.cmv_ico_fyuse_indicator
                    )
                )
                fyuseBinding.fyuseIndicatorText.isVisible = false
            }
        } else {
            if ("video" == obj.fyuseId || "audio" == obj.fyuseId) {
                binding.playButton.isVisible = true
            } else {
                binding.playButton.isGone = true
            }
            fyuseBinding.fyuseIndicatorContainer.isGone = true
        }
        binding.tagView.loadItem(obj)
        // setTextOrHide receives the count and a lambda that writes it. Formatting with Locale.US
        // keeps the digits ASCII whatever the device locale, so 3 is always written as "3".
        damageBinding.damageIndicatorContainer.setTextOrHide(obj.getDamagesCount()
        ) { text ->
            damageBinding.damageIndicatorText.text =
                String.format(Locale.US, "%d", text)
        }
        featureBinding.featureIndicatorContainer.setTextOrHide(obj.getFeaturesCount()
        ) { text ->
            featureBinding.featureIndicatorText.text =
                String.format(Locale.US, "%d", text)
        }
    }

    /**
     * The indicator and the play button act only when their tag holds a VdpResult: the indicator
     * calls onFullscreen and the play button calls onDamageClick with the result. The damage and
     * feature badges ignore the tag and pass the fixed strings "damages" and "features". Any other
     * id is ignored.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.fyuseIndicatorContainer) {
            val obj: Any? = v.tag
            if (obj is VdpResult) {
                listener?.onFullscreen(obj)
            }
        } else if (v.id == R.id.playButton) {
            val obj: Any? = v.tag
            if (obj is VdpResult) {
                listener?.onDamageClick(vdpResult = obj)
            }
        } else if (v.id == R.id.damageIndicatorContainer) {
            listener?.onDamageClick("damages")
        } else if (v.id == R.id.featureIndicatorContainer) {
            listener?.onDamageClick("features")
        }
    }
}
