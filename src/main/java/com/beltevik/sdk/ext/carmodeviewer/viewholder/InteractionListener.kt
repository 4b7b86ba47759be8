/*
 * Callbacks through which a gallery page reports user actions. Only onResultClick has a default
 * no-op body, and onDamageClick lets both its category and its result default to null.
 */
package com.beltevik.sdk.ext.carmodeviewer.viewholder

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

@RestrictTo(LIBRARY)
interface InteractionListener {
  fun onResultClick(vdpResult: VdpResult) {}
  fun onDamageClick(category: String? = null, vdpResult: VdpResult? = null)
  fun onFullscreen(vdpResult: VdpResult)
  fun onInteriorFullscreen(vdpResult: VdpResult)
  fun onTagClick(tracker: Tag2DTracker)
  fun onDismiss()
}
