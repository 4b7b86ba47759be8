/*
 * Builds the car-mode list's view holders, picking the holder class from the view type and giving
 * each holder one click handler. A click goes to the optional listener with the clicked view, the
 * holder's current position and the entry at that position, and nothing happens when the listener
 * is null.
 */
package com.beltevik.sdk.ext.carmodeflow.list

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.ui.setOnProtectedSingleClickListener

internal class CarModeAdapter(
  private var viewModel: CarModeFlowViewModel,
  private var processViewModel: ProcessViewModel,
  private var portrait: Boolean,
  private var listener: ViewBinder<IdentifiedValue<*>>?
) : EntryListAdapter() {

  /**
   * Any type not listed, including ImageViewHolder.VIEW_TYPE 3, reaches the ImageViewHolder
   * fallback.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
    when (viewType) {
      10 -> RatioAddItemViewHolder.create(parent, portrait)
      ImageItemViewHolder.MAX_SIZE -> ImageItemViewHolder.create(parent)
      AddItemViewHolder.addItemType -> AddItemViewHolder.create(parent)
      HeaderViewHolder.headerType -> HeaderViewHolder.create(parent)
      CarModeFyuseViewHolder.VIEW_TYPE -> CarModeFyuseViewHolder.create(parent, viewModel, processViewModel)
      CarInfoViewHolder.VIEW_TYPE -> CarInfoViewHolder.create(parent)

      else -> ImageViewHolder.create(parent)
    }.also {
      // The position is read when the click happens because holders are reused, and NO_POSITION
      // (item removed or pending update) is skipped so entries is never indexed with it.
      it.itemView.setOnProtectedSingleClickListener { view ->
        if (it.adapterPosition != RecyclerView.NO_POSITION) {
          listener?.bind(view, it.adapterPosition, entries[it.adapterPosition])
        }
      }
    }
}
