/*
 * Serializable record of one viewer result. Its id, URL and text fields are nullable and mutable.
 * motionEnabled can only be set within this module. tagsCount starts empty.
 */
package com.beltevik.sdk.ext.carmodeviewer.model

import androidx.annotation.RestrictTo
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import java.io.Serializable

@RestrictTo(RestrictTo.Scope.LIBRARY)
class VdpResult : Serializable {
    var modelName: String? = null
    var fyuseId: String? = null
    var vdpId: String? = null
    var thumbnailUrl: String? = null
    var sourceId: String? = null
    var title: String? = null
    var fyuseUrl: String? = null
    var tracker: Tag2DTracker.TagSample? = null
    var motionEnabled = false
        internal set
    var selected = false
    var damaged = false
    var tagsCount: MutableMap<String, Int> = mutableMapOf()
}
