/*
 * A stateless function object builds a TagTextOverlay from a label and a Tag2DTracker, passing
 * both unchanged to its constructor.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import com.beltevik.sdk.ext.carmodeflow.overlay2.TagTextOverlay
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

internal object TrackerItemFactory : (String, Tag2DTracker) -> TagTextOverlay {
	override operator fun invoke(label: String, tracker: Tag2DTracker): TagTextOverlay {
		return TagTextOverlay(label, tracker)
	}
}
