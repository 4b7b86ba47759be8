/*
 * Adds an optional processing resolution and a selectable recording mode to recording capture.
 */
package com.beltevik.sdk.camerax.controls

import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.internal.plugins.fyuse.FyuseRecordingMode

import proguard.KeepLib

@KeepLib
interface FyuseCaptureControl : RecordingCaptureControl {
    /**
     * Nullable, so it may be left unset.
     */
    var processingResolution : ImageResolution?
    fun setRecordingMode(recordingMode: FyuseRecordingMode)
}
