package com.beltevik.sdk.ext.carmodeviewer.model

import androidx.annotation.RestrictTo

/**
 * Model that holds the current meta data for visible UI elements.
 *
 * [perspective] is -1 when no perspective is set.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class ViewerState(var vdpResult: VdpResult, var perspective: Float = -1f, var motionEnabled: Boolean = true,
                  var tagsCount: Map<String, Int> = mutableMapOf(), var displayAsFyuse: Boolean) {

    /**
     * These two are copied once at construction. Assigning a new vdpResult later does not update
     * them.
     */
    var modelName = vdpResult.modelName
        internal set
    var sourceId = vdpResult.sourceId
        internal set
}
