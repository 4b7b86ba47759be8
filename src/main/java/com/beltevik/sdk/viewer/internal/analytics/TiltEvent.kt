package com.beltevik.sdk.viewer.internal.analytics

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.internal.analytics.AnalyticsEvent

/**
 * The class TiltEvent holds the data for a tilt analytics event: an optional count and an optional tag.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class TiltEvent @JvmOverloads constructor(uid: String?, @JvmField var count: Int = 0, val tag: String? = null) :
    AnalyticsEvent(TYPE, uid) {

    override fun isHighPriority(): Boolean {
        return false
    }

    override fun appendParams(sb: StringBuilder) {
        // A count of zero or less is left out of the parameters.
        if (count > 0) {
            appendParam(sb, COUNT_KEY, count.toLong())
        }
        // The tag parameter is written only when a tag is set.
        tag?.let { appendParam(sb, TAG_KEY, it) }
    }

    companion object {
        const val TYPE = "TILT"
        private const val COUNT_KEY = "tc"
        private const val TAG_KEY = "tg"
    }
}
