package com.beltevik.sdk.ext.carmodeviewer.results

import androidx.annotation.RestrictTo
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

@RestrictTo(RestrictTo.Scope.LIBRARY)
object TagMatcher {


    /**
     * Iterates over the current results and tries to find a match for the receiving [Tag2DTracker].
     *
     * @return returns the [VdpResult] that matches the tracker, or null, if none were found.
     */
    fun Tag2DTracker.findMatchingTag(
        lastData: HashMap<String, Set<VdpResult>>?
    ): VdpResult? {
        // Null data means no match. The first match found is returned, and HashMap iteration order
        // is not defined, so with several matches the result may vary.
        if (lastData != null) {
            for (category in lastData) {
                for (change in category.value) {
                    if (matchesTag(compareWith = change)) {
                        return change
                    }
                }
            }
        }
        return null
    }


    /**
     * Checks if one of the tracking points of the receiving [Tag2DTracker] matches the tracking point of the [VdpResult]
     */
    fun Tag2DTracker.matchesTag(compareWith: VdpResult): Boolean {
        // A result without a tracking point never matches.
        compareWith.tracker?.let { t2: Tag2DTracker.TagSample ->
            for (tag in getPoints()) {
                if (tag.matches(t2)) {
                    return true
                }
            }
        }

        return false
    }

}
