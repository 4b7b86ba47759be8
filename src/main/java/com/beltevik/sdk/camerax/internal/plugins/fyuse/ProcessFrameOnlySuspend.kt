/*
 * Runs one camera frame through the recording logic and returns the logic's result. The call is
 * timed with frameStats and wrapped in a processFrameOnly trace keyed by the frame timestamp.
 */
package com.beltevik.sdk.camerax.internal.plugins.fyuse

import com.beltevik.sdk.camerax.internal.utils.MeteringUtils
import com.beltevik.sdk.common.ext.internal.ArFrameMap
import beltevik.vislib.FyuseRecordingLogic

internal suspend inline fun FyuseRecorder2.processFrameOnlySuspend(
    timestamp: Long,
    logic: FyuseRecordingLogic,
    frameMap: ArFrameMap
): FyuseRecordingLogic.ProcessFrameResult {
    MeteringUtils.beginTrace("processFrameOnly", timestamp)
    val result = frameStats.measure {
        logic.process(
            frameMap.cameraFrame.getNativeImage(),
            frameMap.getFrameModel(),
            true
        )
    }
    MeteringUtils.endTrace("processFrameOnly", timestamp)
    return result
}
