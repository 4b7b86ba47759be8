/*
 * Describes the active camera: its id, the requested resolution against the size actually
 * captured, sensor orientation, lens facing, field of view and frame-rate range.
 */
package com.beltevik.sdk.camerax.captureevents

import android.util.Range

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.events.BaseEvent
import com.beltevik.sdk.common.ext.Size

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class CameraInfoEvent(
    val cameraId: String?,
    val targetResolution: ImageResolution,
    val actualCaptureSize: Size,
    val cameraSensorOrientation: Int,
    val lensFacing: Int,
    val fov: DoubleArray,
    val cameraFrameRate: Range<Int>?
) : BaseEvent() {
    private val createdNanos = System.nanoTime()
    override val timestamp: Long
        get() = createdNanos
    /**
     * These three flags are mutable and start false, so a holder can update them after the event
     * is built.
     */
    var recording = false
    var focusLocked = false
    var torchOn = false
}
