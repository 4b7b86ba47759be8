/*
 * Publishes camera and recording status onto the shared EventBus. Camera open and close post a
 * RecordingState built from the lens ordinal. Recording start posts a sticky RecordingState, and
 * reportRecordingUpdate later addresses it with a key built from "RECORDING" and the same uid.
 * Through that key it applies a RecordingUpdate action that overwrites the progress fields.
 */
package com.beltevik.sdk.camerax.status

import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.camera.LensFacing
import com.beltevik.sdk.common.internal.events.EventBus

@RestrictTo(RestrictTo.Scope.LIBRARY)
class StatusReporter {

    companion object {
        const val DEFAULT_ID = "0"
        const val ALT_ID = "1"

        /**
         * Camera IDs
         */
        const val CX_100_ID = "CX_100"
        const val CX_101_ID = "CX101"
        const val CX_102_ID = "CX102"

        fun reportCameraOpened(cameraType: LensFacing) {
            // Passes the enum ordinal, not the enum, so the posted value depends on the
            // declaration order of LensFacing's constants.
            EventBus.getInstance()
                .post(RecordingState.forCamera(cameraType.ordinal, open = true))
        }

        fun reportCameraClosed(cameraType: LensFacing) {
            EventBus.getInstance()
                .post(RecordingState.forCamera(cameraType.ordinal, open = false))
        }

        /**
         * Here lensFacing is already a raw Int, unlike the open and close methods, which derive it
         * from LensFacing.
         */
        fun reportRecordingStarted(
            uid: String,
            lensFacing: Int,
            previewWidth: Int, previewHeight: Int,
            processedWidth: Int, processedHeight: Int,
        ) {
            val recordingState = RecordingState.forRecording(lensFacing, uid).also {
                // The state is set to the same literal that reportRecordingUpdate uses as its key
                // prefix.
                it.state = "RECORDING"
                it.setPreviewSize(EventBus.size(previewWidth, previewHeight))
                it.setProcessedSize(EventBus.size(processedWidth, processedHeight))
            }

            // Posted sticky, unlike the plain posts for camera open and close.
            EventBus.getInstance()
                .postSticky(recordingState)
        }

        /**
         * RecordingUpdate writes every field unconditionally. A call passing only uid, status and
         * message therefore sets counts, recording size and fps to zero on the target state.
         */
        fun reportRecordingUpdate(
            uid: String,
            status: String?,
            message: String,
            invalidFrameCount: Int = 0,
            frameCount: Int = 0,
            recordingWidth: Int = 0,
            recordingHeight: Int = 0,
            averageFps: Double = 0.0,
        ) {
            EventBus.getInstance()
                .update(
                    EventBus.key("RECORDING", uid),
                    RecordingUpdate(
                        status,
                        message,
                        invalidFrameCount,
                        frameCount,
                        recordingWidth,
                        recordingHeight,
                        averageFps
                    )
                )

        }

        /**
         * Holds one update's values until the bus performs the action. A null status is written
         * through as null.
         */
        private class RecordingUpdate(
            private val status: String?,
            private val message: String,
            private val invalidFrameCount: Int,
            private val frameCount: Int,
            private val recordingWidth: Int,
            private val recordingHeight: Int,
            private val averageFps: Double,
        ) : EventBus.Action<RecordingState> {

            override fun perform(instance: RecordingState) {
                instance.also {
                    it.status = status
                    it.message = message
                    it.setInvalidFrameCount(invalidFrameCount)
                    it.setFrameCount(frameCount)
                    it.setRecordingSize(EventBus.size(recordingWidth, recordingHeight))
                    it.setAverageFps(averageFps)
                }
            }
        }
    }
}
