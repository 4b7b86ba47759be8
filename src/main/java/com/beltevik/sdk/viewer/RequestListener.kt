package com.beltevik.sdk.viewer

import proguard.KeepPublic

/**
 * Both the exception and the model may arrive as null, so implementations must check them.
 */
@KeepPublic
interface RequestListener {
    /**
     * A callback interface to notify that the Fyuse or Tags resource loading has failed.
     */
    fun onLoadFailed(e: FyuseException?, model: Any?): Boolean

    /**
     * A callback interface to notify that the Fyuse or Tags resource has been loaded.
     */
    fun onResourceReady(model: Any?): Boolean

    /**
     * A callback interface to notify the Fyuse download progress.
     *
     * @param progress The download progress of the Fyuse.
     */
    fun onProgress(progress: Int)
}
