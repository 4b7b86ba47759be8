/*
 * Turns share and delete actions into ShareRequest events on the EventBus singleton. delete and
 * sharePlain post a new request under a uid. share and deleteWithRid instead look up a request by
 * EventBus.key, built from the request key and an id, and fill in its fields through an Action.
 * That Action changes nothing when it is handed null.
 */
package com.beltevik.sdk.share.request

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.internal.events.EventBus
import kotlin.jvm.JvmStatic

@RestrictTo(RestrictTo.Scope.LIBRARY)
object ShareRequests {
    /**
     * Updates the delete request registered for rid with the rid and the key.
     *
     * @param rid The rid.
     * @param key The key.
     */
    @JvmStatic
    fun deleteWithRid(rid: String?, key: String?) {
        // The lookup key pairs KEY_DELETE with rid rather than a uid, so it targets the delete
        // request registered for that rid.
        EventBus.getInstance().update(
            EventBus.key(ShareRequest.KEY_DELETE, rid),
            object : EventBus.Action<ShareRequest?> {
                override fun perform(e: ShareRequest?) {
                    e?.apply {
                        resourceId = rid
                        this.productKey = key
                    }
                }
            }
        )
    }

    @JvmStatic
    fun delete(uid: String?) {
        EventBus.getInstance().post(
            ShareRequest(ShareRequest.KEY_DELETE, uid)
        )
    }

    @JvmStatic
    fun sharePlain(uid: String?) {
        EventBus.getInstance().post(
            ShareRequest(uid)
        )
    }

    @JvmStatic
    fun share(
        uid: String?,
        resourceId: String?,
        sessionId: String?,
        sharePoint: String?,
        resolution: Int,
        loadCount: Boolean,
        productKey: String?,
        userid: String?,
        retryState: Int,
        networkType: Int,
        averageSpeed: Long,
        maxSpeed: Long
    ) {
        EventBus.getInstance().update(
            EventBus.key(ShareRequest.KEY_SHARE, uid),
            object : EventBus.Action<ShareRequest?> {
                override fun perform(e: ShareRequest?) {
                    e?.apply {
                        this.sharePoint = sharePoint
                        this.resourceId = resourceId
                        this.sessionId = sessionId
                        this.resolution = resolution
                        // The Boolean is stored as 1 or 0, and appendParams includes both values,
                        // unlike the -1 default.
                        this.loadCount = if (loadCount) 1 else 0
                        this.productKey = productKey
                        userId = userid
                        // retryState is stored as the retry count that appendParams sends as re.
                        this.retryCount = retryState
                        this.networkType = networkType
                        this.averageSpeed = averageSpeed
                        this.maxSpeed = maxSpeed
                    }
                }
            }
        )
    }
}
