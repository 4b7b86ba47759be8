package com.beltevik.sdk.share

import android.graphics.Bitmap
import proguard.KeepPublic

/**
 * Implementers must also provide onSuccess(fyuseId), onProgress and onError inherited from
 * SimpleShareListener, alongside these two deprecated overloads.
 */
@KeepPublic
interface ShareListener : SimpleShareListener {

    /**
     * Called when upload succeeds.
     * @param fyuseId unique id representing the content we just uploaded.
     * @param thumbnail Backdrop of the thumbnail for this fyuse.
     */
    @Deprecated("""Use the `onSuccess(@NonNull String fyuseId)` instead. Will be removed in 2020.3.0""")
    fun onSuccess(fyuseId: String, thumbnail: Bitmap?)


    /**
     * Called when upload succeeds.
     * @param fyuseId unique id representing the content we just uploaded.
     * @param thumbUrl thumbnail url of the uploaded Fyuse.
     */
    @Deprecated("""Use the `onSuccess(@NonNull String fyuseId)` instead. Will be removed in 2020.3.0""")
    fun onSuccess(fyuseId: String, thumbUrl: String?)


}
