package com.beltevik.sdk.ext.sessionshare.listeners

import androidx.annotation.WorkerThread
import com.beltevik.sdk.ext.sessionshare.share.SessionShare
import proguard.KeepLib

/**
 * Extended UploadListener with error codes.
 * Callbacks are being called from a non-UI thread,
 * so you must post whatever you need to main thread via Handler.post()
 * or simply wrap all the things with Activity's runOnUiThread.
 */
@KeepLib
interface UploadListener2 : SessionShare.UploadListener {

    /**
     * Confirm upload error
     */
    @WorkerThread
    fun onFailure(errorCode: Int, reason: String) {
    }

    /**
     * Track progress
     */
    @WorkerThread
    override fun onProgress(progress: Int) {
    }

    /**
     * Confirm upload success
     */
    @WorkerThread
    override fun onSuccess(fyuseId: String)

    /**
     * Confirm session upload success
     */
    @WorkerThread
    override fun onSessionSuccess(sessionId: String?)
}
