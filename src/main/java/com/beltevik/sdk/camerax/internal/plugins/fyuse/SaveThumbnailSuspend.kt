/*
 * Writes a frame as a JPEG into the data manager's thumbnail file and releases the frame whether
 * or not the write succeeds.
 */
package com.beltevik.sdk.camerax.internal.plugins.fyuse

import com.beltevik.sdk.camerax.utils.SnapShot
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.ext.FyuseCameraFrame

internal suspend inline fun FyuseRecorder2.saveThumbnailSuspend(
    frame: FyuseCameraFrame
) {
    val snapshot = SnapShot(frame)
    if (!snapshot.toJpegFile(dataManager.thumbnailFile())) {
        DLog.error(FyuseRecorder2.tag, "Thumbnail could not be stored, retry.")
        // A failed write resets writeInProgress to false; success leaves it unchanged.
        writeInProgress = false
    }
    frame.release()
}
