/*
 * Logs a failed IMU processing status by name as an error; the object is itself a (Status) -> Unit
 * function, so it can be passed directly as a callback.
 */
package com.beltevik.sdk.camerax.internal.plugins.fyuse

import com.beltevik.sdk.common.DLog
import beltevik.vislib.FyuseRecordingLogic

internal object ImuFailureHandler : (FyuseRecordingLogic.ProcessIMUResult.Status) -> Unit {
    override fun invoke(status: FyuseRecordingLogic.ProcessIMUResult.Status) {
        logFailure(status)
    }

    private fun logFailure(status: FyuseRecordingLogic.ProcessIMUResult.Status) {
        DLog.error(FyuseRecorder2.TAG, "onFailure: ${status.name}")
    }
}
