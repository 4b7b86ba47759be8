/*
 * Binds a VdpResult into a gallery page that shows its image, a 360 interior button, and damage
 * and feature counters. bind stores the result as the tag of the root and of each of the three
 * clickable containers. onClick later reads that tag back and routes the tap to the
 * InteractionListener set via setListener. The image load records its outcome as the errorTag tag
 * on the image view. Holders are built through createViewHolder, which inflates the matching
 * layout.
 */
package com.beltevik.sdk.ext.carmodeviewer.viewholder

import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import coil.request.ImageResult
import com.beltevik.sdk.ext.carmodeviewer.R
import com.beltevik.sdk.ext.carmodeviewer.databinding.Carmodeviewer360ButtonBinding
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerDamageInfoBinding
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerFeatureInfoBinding
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerGalleryPagerItemInteriorBinding
import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult
import com.beltevik.sdk.ext.carmodeviewer.model.getDamagesCount
import com.beltevik.sdk.ext.carmodeviewer.model.getFeaturesCount
import com.beltevik.sdk.ext.carmodeviewer.results.loadItem
import com.beltevik.sdk.ext.carmodeviewer.results.setTextOrHide
import com.beltevik.sdk.ext.carmodeviewer.binding.ItemBinder
import com.beltevik.sdk.ext.carmodeviewer.binding.ViewRecyclable
import com.beltevik.sdk.ext.taggingviewer.widget.internal.utils.loadImage
import com.beltevik.sdk.ext.ui.doOnApplyMarginSystemWindowInsets
import com.beltevik.sdk.ext.ui.setOnProtectedSingleClickListener
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.updateMargin
import java.util.Locale

@RestrictTo(LIBRARY)
class GalleryViewHolder private constructor(
    itemView: View,
    applyInsets: Boolean = false
) : RecyclerView.ViewHolder(itemView), ItemBinder<VdpResult>, ViewRecyclable, View.OnClickListener {

  val binding: CarmodeviewerGalleryPagerItemInteriorBinding =
    CarmodeviewerGalleryPagerItemInteriorBinding.bind(itemView)
  private val indicatorBinding: Carmodeviewer360ButtonBinding = binding.fyuseIndicatorContainer
  private val featureBinding: CarmodeviewerFeatureInfoBinding = binding.featureIndicatorContainer
  private val damageBinding: CarmodeviewerDamageInfoBinding = binding.damageIndicatorContainer

  private var listener: InteractionListener? = null

  init {
    // The feature counter's bottom margin is forced to zero for this layout.
    featureBinding.featureIndicatorContainer.updateMargin {
      bottomMargin = 0
    }

    // All three containers share this holder as their click handler, and onClick tells them apart
    // by view id.
    indicatorBinding.fyuseIndicatorContainer.setOnProtectedSingleClickListener(this)
    featureBinding.featureIndicatorContainer.setOnProtectedSingleClickListener(this)
    damageBinding.damageIndicatorContainer.setOnProtectedSingleClickListener(this)

    // Only when applyInsets is true are the indicator row and the 360 button passed to the inset
    // helper, with top/end and bottom/end gravities respectively.
    if (applyInsets) {
      binding.indicatorContainer.doOnApplyMarginSystemWindowInsets(Gravity.TOP, Gravity.END)
      indicatorBinding.fyuseIndicatorContainer.doOnApplyMarginSystemWindowInsets(
          Gravity.BOTTOM, Gravity.END
      )
    }
  }

  fun setListener(listener: InteractionListener) {
    this.listener = listener
  }

  override fun bind(data: VdpResult, payloads: List<Any>) {
    // Tags are rewritten on every bind, so a recycled holder never reports the previous result on
    // click.
    binding.root.tag = data
    indicatorBinding.fyuseIndicatorContainer.tag = data
    damageBinding.damageIndicatorContainer.tag = data
    featureBinding.featureIndicatorContainer.tag = data

    // The 360 button is always shown here with the interior icon and label, whatever the result
    // holds.
    indicatorBinding.fyuseIndicatorContainer.isVisible = true
    indicatorBinding.fyuseIndicator.setImageDrawable(
        ContextCompat.getDrawable(indicatorBinding.root.context, R.drawable.cmv_interior)
    )
    indicatorBinding.fyuseIndicatorText.setText(R.string.fyu_cmv_gallery_interior)
    indicatorBinding.fyuseIndicatorText.isVisible = true

    // Clearing the error tag before loading leaves it null while the request is pending or if it
    // is cancelled. onError then sets it to true and onSuccess to false.
    binding.image.setTag(R.id.errorTag, null)

    binding.image.loadImage(data.sourceId) {
      // The theme's colorBackground fills the view until the image arrives.
      placeholder(ColorDrawable(itemView.context.getThemeColor(android.R.attr.colorBackground)))
      listener(object : ImageRequest.Listener {
        override fun onStart(request: ImageRequest) {

        }

        override fun onCancel(request: ImageRequest) {

        }

        override fun onError(request: ImageRequest, throwable: Throwable) {
          binding.image.setTag(R.id.errorTag, true)
        }

        override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {
          binding.image.setTag(R.id.errorTag, false)
        }
      })
    }

    damageBinding.damageIndicatorContainer.setTextOrHide(data.getDamagesCount()
    ) {
      // Locale.US keeps the count in ASCII digits whatever the device locale, so 3 becomes "3".
      damageBinding.damageIndicatorText.text = String.format(Locale.US, "%d", it)
    }

    featureBinding.featureIndicatorContainer.setTextOrHide(data.getFeaturesCount()
    ) {
      featureBinding.featureIndicatorText.text = String.format(Locale.US, "%d", it)
    }
  }

  /**
   * Nothing is released on recycle, because bind overwrites every tag, text and image each time.
   */
  override fun recycle(itemView: View) {}

  override fun onClick(v:View) {
    // Damage and feature taps both go to onDamageClick and differ only in the category string,
    // which matches an entry of Categories.categories.
    if (v.id == R.id.damageIndicatorContainer) {
      listener?.onDamageClick("damages", v.tag as VdpResult)
    } else if (v.id == R.id.featureIndicatorContainer) {
      listener?.onDamageClick("features", v.tag as VdpResult)
    } else if (v.id == R.id.fyuseIndicatorContainer && v.tag is VdpResult) {
      listener?.onInteriorFullscreen(v.tag as VdpResult)
    }
  }

  companion object {

    internal const val VIEW_TYPE_GALLERY: Int = 5313

    fun createViewHolder(parent: ViewGroup, applyInsets: Boolean = false): GalleryViewHolder {
      return GalleryViewHolder(
          LayoutInflater.from(parent.context).inflate(R.layout.carmodeviewer_gallery_pager_item_interior, parent, false),
          applyInsets
      )
    }

    fun createEntry(): AdapterEntry<VdpResult> {
      return AdapterEntry(VIEW_TYPE_GALLERY)
    }
  }
}
