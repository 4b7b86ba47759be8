/*
 * Generic per-item callbacks. A tag tap arrives with the item view, adapter position, entry,
 * tracker and optional perspective, bindItem asks the implementer to fill a view, and
 * onResultSelected passes on a chosen result.
 */
package com.beltevik.sdk.ext.carmodeviewer.viewholder

import android.view.View
import androidx.annotation.RestrictTo
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

/**
 *  Listener interface to handle basic view holder interaction.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
interface ItemListener<T> {

  fun onItemTagClick(v: View, position: Int, entry: T, tracker: Tag2DTracker, perspective: Float?)

  fun onResultSelected(vdpResult: VdpResult)

  fun bindItem(
      v: View,
      position: Int,
      entry: T,
      perspective: Float?
  )
}
