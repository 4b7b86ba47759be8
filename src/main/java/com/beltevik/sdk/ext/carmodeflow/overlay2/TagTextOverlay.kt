package com.beltevik.sdk.ext.carmodeflow.overlay2

import androidx.annotation.RestrictTo
import com.beltevik.sdk.ext.taggingviewer.widget.internal.overlay.LabelBuilder
import com.beltevik.sdk.viewer.internal.billboard.BillboardOverlay
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

/**
 * Custom overlay to add tags to [Tag2DTracker]
 *
 * @param text The tag label text
 * @param tracker The [Tag2DTracker] that is tracked.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class TagTextOverlay(
    text: String,
    tracker: Tag2DTracker
) :
    BillboardOverlay(text, tracker) {

    /**
     * Runs after the base constructor and replaces the label it set with one built here at text
     * size 20, padding 4 and radius 4.
     */
    init {
        labelBuilder = LabelBuilder(tracker, text)
            .textSize(20f)
            .padding(4)
            .radius(4f)
    }

}
