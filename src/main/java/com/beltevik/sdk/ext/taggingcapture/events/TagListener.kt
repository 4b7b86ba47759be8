/*
 * Callback contract for tag lifecycle events, where each method receives the affected TagWithData.
 */
package com.beltevik.sdk.ext.taggingcapture.events

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData

/**
 * Callback interface for when tagging is used
 *
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
interface TagListener {
    /**
     * Every method has an empty default body, so implementers override only the events they handle
     * and the rest are silently ignored.
     */
    fun onTagCreated(tagWithData: TagWithData) {}

    fun onTagUpdated(tagWithData: TagWithData) {}

    fun onTagDeleted(tagWithData: TagWithData) {}

    fun onTagSelected(tagWithData: TagWithData) {}

    fun onTagDeselected(tagWithData: TagWithData) {}

    fun onTagStarted(tagWithData: TagWithData) {}

    fun onTagStopped(tagWithData: TagWithData) {}

    fun onTagCompleted(tagWithData: TagWithData) {}
}
