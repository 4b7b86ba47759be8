/*
 * Shows an error page whose whole item view is clickable. A tap is forwarded to the ErrorListener
 * given to setErrorListener, and does nothing if none was set.
 */
package com.beltevik.sdk.ext.carmodeviewer.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeviewer.R
import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry

@RestrictTo(LIBRARY)
internal class ErrorViewHolder private constructor(itemView: View) :
    RecyclerView.ViewHolder(itemView),
    View.OnClickListener {

  private var errorListener: ErrorListener? = null

  fun setErrorListener(errorListener: ErrorListener) {
    this.errorListener = errorListener
  }

  init {
    // The holder itself handles clicks on the entire inflated layout, not on a particular button.
    itemView.setOnClickListener(this)
  }

  override fun onClick(v:View) {
    errorListener?.onRetry()
  }

  companion object {

    /**
     * Differs from the header (2) and gallery (5313) types, because the looping adapter reports
     * each entry's type as its view type.
     */
    const val VIEW_TYPE: Int = 5

    fun createViewHolder(parent: ViewGroup): ErrorViewHolder {

      return ErrorViewHolder(
          LayoutInflater.from(parent.context).inflate(R.layout.carmodeviewer_error_pager_item, parent, false)
      )
    }

    fun createEntry(): AdapterEntry<Any> {
      return AdapterEntry(VIEW_TYPE)
    }
  }
}
