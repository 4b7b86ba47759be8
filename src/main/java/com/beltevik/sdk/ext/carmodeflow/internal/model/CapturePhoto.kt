/*
 * Mutable holder for a photo in one of two shapes: a numbered static photo with its tag, an
 * optional existing file and a flip flag, or a base file with tag data and a capture category.
 * Each constructor fills only its own group of fields and leaves the other group null.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.model

import androidx.annotation.RestrictTo

import com.beltevik.sdk.ext.sessionshare.session.entities.CaptureType
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData

import java.io.File

@RestrictTo(RestrictTo.Scope.LIBRARY)
class CapturePhoto {
    var number: Int? = null
    var staticPhotoTag: TagWithData? = null
    var existingPhoto: File? = null
    var isFlipped: Boolean = false
    var baseFile: File? = null
    var tagWithData: TagWithData? = null
    var category: CaptureType? = null

    constructor(number: Int, staticPhoto: TagWithData, existingPhoto: File?, flipped: Boolean) {
        this.number = number
        this.staticPhotoTag = staticPhoto
        this.existingPhoto = existingPhoto
        this.isFlipped = flipped
    }

    /**
     * On this path number stays null and isFlipped stays false, so callers must check which group
     * is set before reading it.
     */
    constructor(baseFile: File, tagWithData: TagWithData, category: CaptureType) {
        this.baseFile = baseFile
        this.tagWithData = tagWithData
        this.category = category
    }
}
