/*
 * Wraps a VdpResult in a fresh entry from ListImageViewHolder.createDataList, which gives an
 * adapter entry that carries the result as its data.
 */
package com.beltevik.sdk.ext.carmodeviewer

import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult
import com.beltevik.sdk.ext.carmodeviewer.viewholder.ListImageViewHolder

internal object ModelRequestFunction : (VdpResult) -> AdapterEntry<VdpResult> {
  override fun invoke(result: VdpResult) = ListImageViewHolder.createDataList().withData(result)
}
