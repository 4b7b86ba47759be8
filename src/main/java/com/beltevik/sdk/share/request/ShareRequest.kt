/*
 * Carries share or delete event data as nullable strings and numeric fields, and contributes them
 * as parameters when appendParams is called on the Event. Numeric fields start at sentinel values
 * that appendParams treats as unset, so only fields given a real value are passed to appendParam
 * or appendLongParam.
 */
package com.beltevik.sdk.share.request

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.internal.event.Event
import kotlin.jvm.JvmField

@RestrictTo(RestrictTo.Scope.LIBRARY)
class ShareRequest : Event {
    @JvmField
    var sharePoint: String? = null
    @JvmField
    var resourceId: String? = null
    @JvmField
    var sessionId: String? = null
    @JvmField
    var loadCount: Int = -1
    @JvmField
    var resolution: Int = 0
    @JvmField
    var retryCount: Int = -1
    @JvmField
    var networkType: Int = -1
    @JvmField
    var averageSpeed: Long = -1
    @JvmField
    var maxSpeed: Long = -1

    /**
     * Uses KEY_SHARE as the event key; the two-argument form lets callers pass KEY_DELETE instead.
     */
    constructor(uid: String?) : super(KEY_SHARE, uid)

    constructor(key: String?, uid: String?) : super(key, uid)

    /**
     * Parameters are added in a fixed order (sp, rid, sid, lc, res, re, net, asp, msp), and each
     * null string or sentinel number is skipped.
     */
    override fun appendParams(str: StringBuilder) {
        val sharePoint = this.sharePoint
        if (sharePoint != null) {
            appendParam(str, SP_KEY, sharePoint)
        }
        val resourceId = this.resourceId
        if (resourceId != null) {
            appendParam(str, RID_KEY, resourceId)
        }
        val sessionId = this.sessionId
        if (sessionId != null) {
            appendParam(str, SID_KEY, sessionId)
        }
        if (loadCount >= 0) {
            appendLongParam(str, LC_KEY, loadCount.toLong())
        }
        // Only resolution requires a positive value, so its default of 0 is skipped, while
        // loadCount, retryCount, networkType and the speeds also accept 0; for example, loadCount
        // 0 with resolution 0 appends only lc.
        if (resolution > 0) {
            appendLongParam(str, RES_KEY, resolution.toLong())
        }
        if (retryCount >= 0) {
            appendLongParam(str, RE_KEY, retryCount.toLong())
        }
        if (networkType >= 0) {
            appendLongParam(str, NET_KEY, networkType.toLong())
        }
        if (averageSpeed >= 0) {
            appendLongParam(str, ASP_KEY, averageSpeed)
        }
        if (maxSpeed >= 0) {
            appendLongParam(str, MSP_KEY, maxSpeed)
        }
    }

    companion object {
        const val KEY_SHARE = "SHARE"
        const val KEY_DELETE = "DELETE"
        private const val RID_KEY = "rid"
        private const val SID_KEY = "sid"
        private const val LC_KEY = "lc"
        private const val SP_KEY = "sp"

        /**
         * The resolution.
         */
        private const val RES_KEY = "res"

        /**
         * The count of retries.
         */
        private const val RE_KEY = "re"

        /**
         * The type of network used.
         */
        private const val NET_KEY = "net"

        /**
         * The average speed.
         */
        private const val ASP_KEY = "asp"

        /**
         * The max speed.
         */
        private const val MSP_KEY = "msp"
    }
}
