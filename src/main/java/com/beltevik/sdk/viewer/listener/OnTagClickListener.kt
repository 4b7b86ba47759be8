package com.beltevik.sdk.viewer.listener

import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

import proguard.KeepLib

/**
 * Tags interface to handle clicks on them.
 */
@KeepLib
interface OnTagClickListener {

    /**
     * Called when the tag is hit.
     *
     * @param tracker Tag to handle.
     */
    fun onTagClick(tracker: Tag2DTracker)

    /**
     * Called when the click is outside any tag.
     */
    fun noTagClick()
}
