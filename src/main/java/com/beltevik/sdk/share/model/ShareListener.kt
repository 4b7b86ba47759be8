package com.beltevik.sdk.share.model

import androidx.annotation.RestrictTo
import com.beltevik.sdk.processor.ProcessItem
import com.beltevik.sdk.share.SimpleShareListener
import com.beltevik.sdk.share.exception.FyuseShareException

/**
 * Defines the call back interface for the sharing process of the fyuse sdk.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface ShareListener : SimpleShareListener {

    /**
     * Called when the sharing has started.
     */
    fun onStarted() {
    }

    /**
     * An error code that directly correlates to a specific error.
     *
     * @param errorCode The error code.
     * @param exception the corresponding exception providing context.
     */
    fun onErrorCode(errorCode: Int, exception: FyuseShareException) {
    }

    /**
     * Reports the current process state.
     */
    fun onProcessStateChanged(processState: ProcessItem.ProcessState) {
    }

    /**
     * Called when the fyuse is ready.
     *
     * @param fyuseId the id that has been assigned to the Fyuse.
     * @param path    the path.
     */
    fun onFyuseReady(fyuseId: String, path: String?) {
    }

    /**
     * Called once the fyuse has been shared.
     *
     * @param fyuseUID the uid that has been assigned to the Fyuse.
     * @param path     the path.
     * @param cid      the cid.
     */
    fun onFyuseShared(fyuseUID: String, path: String?, cid: String?) {
    }

    /**
     * onError is the only callback here without a default body, so every implementer must supply
     * it. All the other callbacks are optional no-ops.
     */
    override fun onError(exception: FyuseShareException)

}
