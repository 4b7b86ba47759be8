/*
 * Turns a title string into a header adapter entry by wrapping it in a HeaderViewHolder.HeaderItem
 * and attaching it to a fresh entry from createEntry.
 */
package com.beltevik.sdk.ext.carmodeviewer

import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry
import com.beltevik.sdk.ext.carmodeviewer.viewholder.HeaderViewHolder

internal object TagRequestFunction : (String) -> AdapterEntry<HeaderViewHolder.HeaderItem> {
  override fun invoke(title: String): AdapterEntry<HeaderViewHolder.HeaderItem> {
    return HeaderViewHolder.createEntry().withData(HeaderViewHolder.HeaderItem(title))
  }
}
