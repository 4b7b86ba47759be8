/*
 * Shows the no-tags state and returns when ensureProcessed returns false. Otherwise it reads the
 * thumbnail of the session's main capture on Dispatchers.IO, then sets it and animates the preview
 * into view on the caller's dispatcher.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import com.beltevik.sdk.common.ext.util.FyuseUtils
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.utils.animateVisible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PreviewFragment.updateThumbnail(
    session: Session,
) {
    val hasTags = processViewModel().ensureProcessed()

    if (!hasTags) {
        showNoTags()
        return
    }

    val thumbnailView = carModeBinding().carModeFyuseMainPreview
    val thumbnail = withContext(Dispatchers.IO) { FyuseUtils.getThumbnail(session.getMainCaptureFile()) }

    thumbnailView.setThumbnail(thumbnail)
    thumbnailView.animateVisible()
}
