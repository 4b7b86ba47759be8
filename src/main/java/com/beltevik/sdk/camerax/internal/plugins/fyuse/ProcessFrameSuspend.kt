/*
 * Finishes handling a processed frame: handleFrameResult decides whether the frame is kept. Kept
 * frames go to the encoder together with the recorder's current depthFrame, and rejected frames
 * are released here. Both paths then close the onPreviewFrameOnly and ProcessJob traces for this
 * timestamp.
 */
package com.beltevik.sdk.camerax.internal.plugins.fyuse

import com.beltevik.sdk.camerax.internal.utils.MeteringUtils
import com.beltevik.sdk.common.ext.FyuseCameraFrame
import com.beltevik.sdk.common.ext.internal.ArFrameMap
import com.beltevik.sdk.common.ext.internal.encoder.FrameMPEGEncoder
import beltevik.vislib.FyuseRecordingLogic

internal suspend inline fun FyuseRecorder2.processFrameSuspend(
    timestamp: Long,
    result: FyuseRecordingLogic.ProcessFrameResult,
    encoder: FrameMPEGEncoder,
    frameMap: ArFrameMap,
    frame: FyuseCameraFrame,
) {
    if (handleFrameResult(timestamp, result)) {
        encodeFrame(
            frameEncoder = encoder,
            timestamp = timestamp,
            frameMap = frameMap,
            depthFrame = depthFrame,
            result = result,
        )
    } else {
        // Only the rejected branch releases the frame in this function.
        frame.release()
    }
    MeteringUtils.endTrace("onPreviewFrameOnly", timestamp)
    MeteringUtils.endTrace("ProcessJob", timestamp)
}
