package com.beltevik.sdk.ext.sessionshare.listeners

import com.beltevik.sdk.ext.sessionshare.share.ProgressesCallback
import proguard.KeepLib

/**
 * Implementers must supply the three-argument onError. The two-argument one defaults to a no-op.
 */
@KeepLib
interface ProgressesCallback2 : ProgressesCallback {

    /**
     * Old error callback. Left for backwards compatibility.
     */
    @Deprecated("Replace with ProgressesCallback2.onError(path: String, errorCode: Int, error: String?)")
    override fun onError(path: String, error: String?) {
    }


    /**
     * Reports an upload error for the given path.
     */
    fun onError(path: String, errorCode: Int, error: String?)
}
