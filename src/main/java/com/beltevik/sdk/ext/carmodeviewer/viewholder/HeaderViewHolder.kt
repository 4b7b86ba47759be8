/*
 * Displays a header row. bind copies a HeaderItem's title and optional subtitle into two text
 * views of the inflated header layout, and createEntry produces an adapter entry typed with
 * VIEW_TYPE_HEADER.
 */
package com.beltevik.sdk.ext.carmodeviewer.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeviewer.R
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerListItemHeaderBinding
import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry
import com.beltevik.sdk.ext.carmodeviewer.binding.ItemBinder

@RestrictTo(LIBRARY)
internal class HeaderViewHolder private constructor(itemView: View) :
    RecyclerView.ViewHolder(itemView),
    ItemBinder<HeaderViewHolder.HeaderItem> {

  private val binding = CarmodeviewerListItemHeaderBinding.bind(itemView)

  override fun bind(data: HeaderItem, payloads: List<Any>) {
    binding.headerText.text = data.title
    // A null subtitle is passed straight through, which clears any text left from a previous bind.
    binding.headerSubText.text = data.subtitle
  }

  /**
   * Title and subtitle are mutable, so an item can be changed before it is bound again.
   */
  class HeaderItem(var title: String) {
    var subtitle: String? = null
  }

  companion object {

    internal const val VIEW_TYPE_HEADER: Int = 2

    fun createViewHolder(parent: ViewGroup): HeaderViewHolder {

      return HeaderViewHolder(
          LayoutInflater.from(parent.context).inflate(R.layout.carmodeviewer_list_item_header, parent, false)
      )
    }

    fun createEntry(): AdapterEntry<HeaderItem> {
      return AdapterEntry(VIEW_TYPE_HEADER)
    }
  }
}
