/*
 * Stops a recording and finalizes the capture. It first drains the pipeline by closing the frame
 * channel, awaiting the processing, consumer and write jobs, and polling until no frame is in
 * process. It then stops the recording logic and encoder, attaches frame infos, builds the fyuse
 * from the stop result and recorder state, validates it and reports the outcome. Each early return
 * finalizes as invalid, and the normal path finalizes with the validation result.
 */
package com.beltevik.sdk.camerax.internal.plugins.fyuse

import android.util.Range
import com.beltevik.sdk.camerax.status.StatusReporter
import com.beltevik.sdk.camerax.internal.utils.MeteringUtils
import com.beltevik.sdk.camerax.internal.utils.RecordingUtils
import com.beltevik.sdk.common.DLog
import beltevik.vislib.FyuseRecordingLogic
import beltevik.vislib.FyuseValidator
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend inline fun FyuseRecorder2.stopRecordingSuspend(
    reason: String,
    nameRef: Ref.ObjectRef<String?>
) {
    // frameChannel is closed before the jobs are awaited, so no job is still feeding frames when
    // the logic is stopped.
    frameChannel.close()
    processJob?.await()
    frameConsumerJob?.await()

    // If not done yet wait for the frame that is in process.
    while (processingFrame) {
        DLog.warn(FyuseRecorder2.tag, "Still ongoing frame process, wait for it to finish")
        delay(50)
    }

    writeJob?.await()

    var frlStopResult: FyuseRecordingLogic.StopRecordingResult? = null
    val logic = recordingLogic
    // recordingLogic is cleared right after stopRecording whatever its status; a null result
    // (logged as no-result) or any non-SUCCESS status finalizes as invalid.
    if (logic != null) {
        val stopResult: FyuseRecordingLogic.StopRecordingResult? = logic.stopRecording()
        recordingLogic = null
        if (stopResult == null || stopResult.status != FyuseRecordingLogic.StopRecordingResult.Status.SUCCESS) {
            DLog.error(FyuseRecorder2.tag, "Could not correctly stop recording.${stopResult?.status?.name ?: "no-result"}")
            finalizeCapture(reason = reason, valid = false)
            return
        }
        frlStopResult = stopResult
    } else {
        DLog.error(FyuseRecorder2.tag, "Could not correctly stop recording. FRL = null")
        finalizeCapture(reason = reason, valid = false)
        return
    }
    // Each observer gets the first and last timestamps divided by 1e9, e.g. 2_500_000_000 becomes
    // 2.5; an observer that throws is logged and skipped so the others still run.
    frameObservers?.forEach {
        try {
            val start = firstTimestamp.toDouble() / 1_000_000_000.0
            val stop = lastTimestamp.toDouble() / 1_000_000_000.0
            it.onPosition(dataManager, start, stop)
        } catch (t: Throwable) {
            DLog.warn(FyuseRecorder2.tag, "InternalCameraProcessorListener crashed", t)
        }
    }

    // The encoder is stopped only after the logic has stopped and observers have been told.
    val encoder = this.encoder
    if (encoder == null) {
        DLog.error(FyuseRecorder2.tag, "Could not correctly stop recording, already released")
        finalizeCapture(reason = "Capture terminated unexpectedly.", valid = false)
        return
    }
    encoder.stopRecording()

    RecordingUtils.attachFrameInfos(frameInfos, encoder)

    // Inside fitSize, processingSize still refers to the recorder's property because the local is
    // not yet in scope; both the property and the fitted local go to createFyuse. When the fit is
    // not equals21 to the requested resolution, the requested value, or the native resolution if
    // none was requested, is stored as originalRequestedProcessingRes.
    val originalRequestedProcessingRes = processingResolution
    val nativeRes = originalRequestedProcessingRes?.asSdkSize() ?: metaData.nativeResolution().asSdkSize()
    val processingSize = MeteringUtils.fitSize(nativeRes, processingSize)
    if (!processingSize.equals21(originalRequestedProcessingRes)) {
        val rawRes = originalRequestedProcessingRes?.toString() ?: metaData.nativeResolution().toString()
        dataManager.putProperty(
            "originalRequestedProcessingRes",
            rawRes
        )
    }

    // A first field-of-view entry of exactly 0.0 is replaced by horizontalFov.
    var sensorOrientation = metaData.fieldsOfView()[0]
    if (sensorOrientation == 0.0) {
        sensorOrientation = horizontalFov
    }

    // A missing fps range defaults to Range(30, 30).
    val nativeFyuse = dataManager.createFyuse(
        frlStopResult,
        recordingMode,
        this.processingSize,
        processingSize,
        metaData.fpsRange() ?: Range(30, 30),
        metaData.sensorInfo(),
        frameRate == 1,
        rollingShutterSkew,
        sensorOrientation,
        maxFrames,
        frameInfos,
        imuCount,
        extraTags,
    )
    val fyuse = nativeFyuse.toFyuse()
    var finalReason = reason
    // Validation is skipped when the reason already says enabled validation failed; otherwise
    // result is true only when validateResults returns false, and any false result rewrites
    // finalReason to that failure reason.
    val result = if ("Enabled validation failed during capture" != finalReason) {
        val results = FyuseValidator.validateUnprocessedFyuse(fyuse, dataManager.fyuseDirectory.absolutePath)
        !validateResults(results)
    } else {
        false
    }
    if (!result) {
        finalReason = "Enabled validation failed during capture"
    }

    // The status report uses the reason as passed in, not finalReason.
    val version = dataManager.version()
    try {
        val creationTime = fyuse.creationTime()
        val width = fyuse.size().width.toInt()
        val height = fyuse.size().height.toInt()
        val angle = RecordingUtils.toDegreesClockwise(fyuse.orientation())
        StatusReporter.reportRecordingUpdate(
            dataManager = version,
            fyuseName = nameRef.element,
            reason = reason,
            invalidFrames = invalidFrames,
            createdDate = creationTime,
            fyuseWidth = width,
            fyuseHeight = height,
            fyuseDegClockwise = angle,
        )
    } catch (e: Throwable) {
        // The fallback report reads the fyuse values again and omits fyuseDegClockwise.
        DLog.error(FyuseRecorder2.tag, "Could not prepare the capture quality")
        val creationTime = fyuse.creationTime()
        val width = fyuse.size().width.toInt()
        val height = fyuse.size().height.toInt()
        // Report again, leaving the rotation at its default.
        StatusReporter.reportRecordingUpdate(
            dataManager = version,
            fyuseName = nameRef.element,
            reason = reason,
            invalidFrames = invalidFrames,
            createdDate = creationTime,
            fyuseWidth = width,
            fyuseHeight = height,
        )
    }
    // finalizeCapture receives the possibly rewritten reason and the validation outcome.
    finalizeCapture(
        reason = finalReason,
        valid = result
    )
}
