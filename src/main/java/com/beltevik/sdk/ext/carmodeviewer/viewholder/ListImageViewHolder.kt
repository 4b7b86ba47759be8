/*
 * Shows one VdpResult as a grid cell. The init block fixes the image height once, for two columns
 * in portrait or three in landscape, with a 4:3 cell. bind then loads the image, sets the label
 * and toggles the indicator. The height is computed only when the holder is created, so a holder
 * keeps the size that matched the orientation at that moment.
 */
package com.beltevik.sdk.ext.carmodeviewer.viewholder

import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.annotation.RestrictTo
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeviewer.R
import com.beltevik.sdk.ext.carmodeviewer.binding.ItemBinder
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerListItemImageBinding
import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult
import com.beltevik.sdk.ext.taggingviewer.widget.internal.utils.loadImage
import com.beltevik.sdk.ext.ui.applyCardLook
import com.beltevik.sdk.ext.utils.getThemeColor

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ListImageViewHolder private constructor(itemView: View) :
    RecyclerView.ViewHolder(itemView), ItemBinder<VdpResult> {

    companion object {
        const val VIEW_TYPE = 3

        fun create(parent: ViewGroup): ListImageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.carmodeviewer_list_item_image, parent, false)
            return ListImageViewHolder(view)
        }

        fun createDataList(): AdapterEntry<VdpResult> {
            return AdapterEntry(
                VIEW_TYPE
            )
        }
    }

    private val binding: CarmodeviewerListItemImageBinding =
        CarmodeviewerListItemImageBinding.bind(itemView)

    init {
        val screenWidth = itemView.context.resources.displayMetrics.widthPixels
        val isPortraitMode =
            itemView.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val itemsPortrait = 2
        val itemsLandscape = 3
        val items = if (isPortraitMode) itemsPortrait else itemsLandscape
        // The margin is one keyline_4 plus one keyline_0 for each gap between cells. Two items
        // give keyline_4 + keyline_0, three give keyline_4 + 2 × keyline_0, and totalMargin
        // doubles the sum.
        val margins =
            itemView.resources.getDimensionPixelSize(R.dimen.keyline_4) + itemView.resources.getDimensionPixelSize(
                R.dimen.keyline_0
            ) * (items - 1)
        val totalMargin = margins * 2
        val layoutParams = binding.image.layoutParams as RelativeLayout.LayoutParams
        val takenSpace = screenWidth - totalMargin
        // Worked example: if takenSpace is 1000px in portrait, each cell is 1000 / 2 = 500px wide
        // and 500 × 3 / 4 = 375px tall.
        val singleCellWidth = takenSpace * 1.0 / items
        // cells keep a 4:3 aspect ratio
        layoutParams.height = (singleCellWidth * 3.0 / 4.0).toInt()
        binding.image.layoutParams = layoutParams
        binding.image.applyCardLook()
    }

    override fun bind(obj: VdpResult, payloads: List<Any>) {
        // The placeholder is the theme's colorPrimary, fyu_not_found is shown if the load fails,
        // and crossfade animates the switch to the loaded image.
        binding.image.loadImage(obj.sourceId) {
            placeholder(ColorDrawable(binding.image.context.getThemeColor(R.attr.colorPrimary)))
            error(R.drawable.fyu_not_found)
            crossfade(true)
        }
        // TextUtils.isEmpty treats null and "" alike. INVISIBLE still reserves the label's space,
        // so cells with and without a label stay aligned.
        if (TextUtils.isEmpty(obj.fyuseUrl)) {
            binding.label.isInvisible = true
        } else {
            binding.label.text = obj.fyuseUrl
            binding.label.isVisible = true
        }
        // Shows only when fyuseId is exactly "fyuse", with no SDK support check. Any other value
        // sets the indicator to GONE.
        binding.fyuseIndicator.isVisible = "fyuse" == obj.fyuseId
    }
}
