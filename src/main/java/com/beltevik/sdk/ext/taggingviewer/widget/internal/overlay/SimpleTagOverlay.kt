package com.beltevik.sdk.ext.taggingviewer.widget.internal.overlay

import androidx.annotation.RestrictTo
import com.beltevik.sdk.viewer.internal.billboard.BillboardOverlay
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

/**
 * A billboard that labels a tag with the given text.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class SimpleTagOverlay(text: String, tracker: Tag2DTracker) : BillboardOverlay(text, tracker)
