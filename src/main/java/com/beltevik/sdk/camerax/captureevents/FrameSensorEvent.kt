/*
 * Pairs a camera frame with its capture result and the sensor events gathered for it, taking the
 * frame event's timestamp, metadata and frame as its own.
 */
package com.beltevik.sdk.camerax.captureevents

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.camera.TotalCaptureResult
import com.beltevik.sdk.camerax.events.BaseEvent
import com.beltevik.sdk.common.ext.FyuseCameraFrame

import beltevik.vislib.SensorEvent

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class FrameSensorEvent(
    frame: FyuseCameraFrameEvent,
    val captureResult: TotalCaptureResult,
    val sensorEvents: List<SensorEvent>
) : BaseEvent() {
    /**
     * Copied at construction, so building this event forces the frame event's lazy timestamp.
     * metaData keeps the same HashMap reference, so later changes to that map show in both events.
     */
    override val timestamp = frame.timestamp
    val metaData = frame.metaData
    val frame = frame.fyuseCameraFrame
}
