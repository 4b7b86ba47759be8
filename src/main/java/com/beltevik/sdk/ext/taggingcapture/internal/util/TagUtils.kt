package com.beltevik.sdk.ext.taggingcapture.internal.util

import android.os.Bundle
import androidx.annotation.RestrictTo
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.toViewerTag
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingviewer.widget.TagView
import java.io.File

public fun TagWithData.copyWithTag(block: (Tag) -> Tag): TagWithData {
    // Only tag is replaced, and the other fields are carried over by copy.
    return copy(tag = block(tag))
}

/**
 * Perform tag tracking using the given frame number as a starting point and
 * the coordinates as reference
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
suspend fun File.detectTagInFrame(frame: Int, x: Float, y: Float): TagWithData? {
    // Suspends and passes the receiver file, starting frame and point to TagTrackingUtils
    // unchanged.
    return TagTrackingUtils.trackTags(this, frame, x, y)
}

public fun TagView.loadTag(
    session: Session,
    tag: Tag,
    loadFully: Boolean = false,
    autoPlay: Boolean = false,
    savedInstanceState: Bundle? = null
) {
    // The tag is converted against the session's folder first. By default it loads without
    // loading fully and without autoplay.
    load(tag.toViewerTag(session.getSessionDirectory()), loadFully, autoPlay, savedInstanceState)
}
