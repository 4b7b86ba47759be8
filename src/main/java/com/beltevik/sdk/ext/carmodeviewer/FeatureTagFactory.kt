/*
 * Builds a WarningOverlay for a tracked tag. Its icon comes from CATEGORY_ICONS through
 * getIntOrDefault, keyed by the tag's category, with fyu_ico_feature given as the default.
 */
package com.beltevik.sdk.ext.carmodeviewer

import com.beltevik.sdk.ext.carmodeviewer.data.network.NetworkDataRepository
import com.beltevik.sdk.ext.carmodeviewer.data.network.getIntOrDefault
import com.beltevik.sdk.ext.carmodeviewer.warning.WarningOverlay
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

internal object FeatureTagFactory : (String, Tag2DTracker) -> WarningOverlay {
  override fun invoke(label: String, tracker: Tag2DTracker) = WarningOverlay(
      label, tracker, NetworkDataRepository.CATEGORY_ICONS.getIntOrDefault(tracker.tag()
      .getCategory(), R.drawable.fyu_ico_feature
  )
  )
}
