package com.beltevik.sdk.camerax.events

import androidx.annotation.FloatRange
import com.beltevik.sdk.camerax.model.MotionHints
import proguard.KeepLib

/**
 * Indicates the events sent by the recording module.
 */
@KeepLib
sealed class CameraRecordingEvent : BaseEvent() {
    /**
     * Timestamp of creation.
     */
    override val timestamp: Long = System.nanoTime()

    /**
     * Moving backwards
     */
    @KeepLib
    class MovingBackwards : CameraRecordingEvent()

    /**
     * Recording terminated prematurely.
     */
    @KeepLib
    class TerminatedPrematurely : CameraRecordingEvent()

    /**
     * Max frames reached.
     */
    @KeepLib
    class MaxFramesReached : CameraRecordingEvent()

    /**
     * Recording stopped successfully.
     */
    @KeepLib
    class SuccessfulStop : CameraRecordingEvent()

    /**
     * Progress event.
     */
    @KeepLib
    class Progress(
        @FloatRange(from = 0.0, to = 1.0) val progress: Double,
        val totalProgress: Int
    ) : CameraRecordingEvent()

    /**
     * Motion hint event.
     */
    @KeepLib
    class MotionHint(
        val hint: MotionHints
    ) : CameraRecordingEvent()

    /**
     * Wraps a capture event.
     */
    @KeepLib
    class CaptureEvent(
        val event: com.beltevik.sdk.camerax.model.CaptureEvent
    ) : CameraRecordingEvent()
}
