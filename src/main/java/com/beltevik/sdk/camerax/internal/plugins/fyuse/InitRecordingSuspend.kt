/*
 * Starts a recording by building recording and sensor-synchronization settings from the recorder's
 * flags and metadata, then creating the FyuseRecordingLogic. It then notifies frame observers,
 * readies and starts the encoder held in encoderRef, and launches the frame consumer. Returns true
 * only when every step succeeds; a throw from the logic constructor or the encoder steps ends the
 * capture through stopRecording and returns false.
 */
package com.beltevik.sdk.camerax.internal.plugins.fyuse

import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.ext.internal.encoder.FrameMPEGEncoder
import beltevik.vislib.FyuseRecordingLogic
import kotlin.jvm.internal.Ref

internal suspend inline fun FyuseRecorder2.initRecordingSuspend(
    encoderRef: Ref.ObjectRef<FrameMPEGEncoder>
): Boolean {
    val settings = FyuseRecordingLogic.Settings().apply {
        recording_mode = recordingMode.getRecordingMode()
        // validator_names keeps its default unless car bounding-box detection is supported.
        if (supportsCarBBoxDet) {
            validator_names = this@initRecordingSuspend.extraTags
        }
        fyuse_dir = dataManager.fyuseDirectory.absolutePath
        front_camera = frameRate == 0
        enable_reverse_track = supportsReverseTrackFlow
        compute_blur_score = supportsOnlineTracking
    }
    val debuggingSettings = FyuseRecordingLogic.DebuggingSettings()
    val sensorSynchronizationSettings = FyuseRecordingLogic.SensorSynchronizationSettings().apply {
        use_gravity = metaData.useGravity()
        use_magnetic_field = metaData.useMagneticField()
        use_user_acceleration = metaData.useUserAcceleration()
    }
    // Construction of the logic may throw; on failure the capture is stopped and the encoder is
    // never touched.
    try {
        recordingLogic = FyuseRecordingLogic(
            settings,
            sensorSynchronizationSettings,
            debuggingSettings,
        )
    } catch (e: Throwable) {
        DLog.error(FyuseRecorder2.tag, "Could not initialize the FRL")
        stopRecording("Capture terminated unexpectedly.")
        return false
    }
    // Observers are told only after recordingLogic is set and before the encoder starts.
    frameObservers?.forEach { it.onEvent(dataManager) }
    try {
        // The encoder must be ready before startRecording, and the frame consumer starts only once
        // the encoder is recording.
        encoderRef.element.waitForReady()
        encoderRef.element.startRecording()
        startFrameConsumerStatic()
        return true
    } catch (e: Throwable) {
        stopRecording("Capture terminated unexpectedly.")
    }
    return false
}
