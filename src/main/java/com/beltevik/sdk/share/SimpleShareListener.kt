package com.beltevik.sdk.share

import com.beltevik.sdk.share.exception.FyuseShareException
import proguard.KeepPublic

/**
 * Upload callbacks; onProgress reports an integer percentage, 0 to 100.
 */
@KeepPublic
interface SimpleShareListener {
    /**
     * Called when upload succeeds.
     * @param fyuseId unique id representing the content we just uploaded.
     */
    fun onSuccess(fyuseId: String)

    /**
     * Called on every successful upload progress.
     * @param progress Provide a value between 0 and 100.
     */
    fun onProgress(progress: Int)

    /**
     * Called when fails.
     * @param exception we provide more information here to describe what went wrong.
     */
    fun onError(exception: FyuseShareException)
}
