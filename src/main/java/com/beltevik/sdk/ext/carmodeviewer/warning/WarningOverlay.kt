package com.beltevik.sdk.ext.carmodeviewer.warning

import androidx.annotation.RestrictTo
import androidx.appcompat.content.res.AppCompatResources
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.ext.utils.dpToPixel
import com.beltevik.sdk.ext.carmodeviewer.R
import com.beltevik.sdk.ext.taggingviewer.widget.internal.overlay.LabelBuilder
import com.beltevik.sdk.ext.utils.toBitmap
import com.beltevik.sdk.viewer.internal.billboard.BillboardOverlay
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

/**
 * Defines an overlay that shows a short warning text with an attached icon.
 *
 * @param text The short text of this warning.
 * @param tracker The [Tag2DTracker] this overlay is attached to; its tag receives the icon.
 * @param icon The resource ID of the icon to use.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class WarningOverlay constructor(
    text: String,
    tracker: Tag2DTracker,
    icon: Int = R.drawable.fyu_ico_warning
) : BillboardOverlay(text, tracker) {

    init {
        // If the icon cannot be resolved, the tag's existing icon is left unchanged and only the
        // label is set.
        val drawable = AppCompatResources.getDrawable(FyuseSDK.getContext(), icon)
        if (drawable != null) {
            // Sets the drawable bounds to a 16dp square before converting it into the tag's icon.
            drawable.setBounds(0, 0, FyuseSDK.getContext().dpToPixel(16), FyuseSDK.getContext().dpToPixel(16))
            tracker.tag().setBitmap(drawable.toBitmap())
        }

        // Replaces the label builder inherited from BillboardOverlay with this styled one.
        labelBuilder = LabelBuilder(tracker, text)
            .textSize(20f)
            .margin(4)
            .padding(4)
            .rounded()
            .centered()
    }

}
