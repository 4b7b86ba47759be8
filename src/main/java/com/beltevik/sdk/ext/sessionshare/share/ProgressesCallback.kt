package com.beltevik.sdk.ext.sessionshare.share

import proguard.KeepLib

/**
 * Callback that can be used to receive updates of the progresses of multiple uploading sessions
 * or standalone fyuses.
 */
@KeepLib
@Deprecated(message = "Replace with ProgressesCallback2")
interface ProgressesCallback {

    /**
     * Called to notify the progress change of the uploading path.
     */
    fun onProgress(path: String, progress: Int)

    /**
     * Called to notify that an upload state changed.
     */
    fun onStateChange(path: String, state: UploadState) {}

    /**
     * Called when uploading session or fyuse has succeeded.
     */
    fun onSuccess(path: String, fyuseId: String?, sessionID: String?)

    /**
     * Called if error occurred while uploading.
     *
     * @param error the error message, if any.
     */
    @Deprecated("Replace with ProgressesCallback2.onError(path: String, errorCode: Int, error: String?)")
    fun onError(path: String, error: String?)
}
