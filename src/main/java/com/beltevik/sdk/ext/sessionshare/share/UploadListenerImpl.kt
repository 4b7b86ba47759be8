package com.beltevik.sdk.ext.sessionshare.share

import androidx.annotation.WorkerThread
import com.beltevik.sdk.ext.sessionshare.listeners.UploadListener2
import proguard.KeepLib

/**
 * Upload listener that can be used to receive updates of an uploading session or fyuse.
 */
@KeepLib
open class UploadListenerImpl : UploadListener2 {

    /**
     * Called when uploading session or fyuse has succeeded.
     *
     */
    @WorkerThread
    override fun onSuccess(fyuseId: String) {
    }

    /**
     * Called when uploading session or fyuse has failed to succeed
     *
     * @param errorCode error code of the failure.
     *
     * @param reason the failure reason.
     */
    @WorkerThread
    override fun onFailure(errorCode: Int, reason: String) {
        // Delegates to the UploadListener2 default, so subclasses that don't override this keep
        // that interface's behaviour.
        super.onFailure(errorCode, reason)
    }

    /**
     * Called if error occurred while uploading.
     *
     * @param reason the failure reason.
     */
    @WorkerThread
    @Deprecated("Replace with onFailure(errorCode: Int, reason: String)")
    override fun onFailure(reason: String) {
        // Delegates to the UploadListener2 default as well; kept only for callers of the
        // deprecated single-argument form.
        super.onFailure(reason)
    }

    /**
     * Called when uploading session has succeeded.
     *
     */
    @WorkerThread
    override fun onSessionSuccess(sessionId: String?) {
    }

    /**
     * Called to notify the progress change of the uploading session or fyuse.
     *
     * @param progress the upload progress.
     */
    @WorkerThread
    override fun onProgress(progress: Int) {
    }
}
