/*
 * Extends the load callbacks with one that receives a possibly null tag repository.
 */
package com.beltevik.sdk.viewer

import com.beltevik.sdk.viewer.internal.tags.json.TagRepository
import proguard.KeepPublic

@KeepPublic
interface TagsRequestListener : RequestListener {
    fun onTagsReady(tag2DRepository: TagRepository?)
}
