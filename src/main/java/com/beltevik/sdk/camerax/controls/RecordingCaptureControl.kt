package com.beltevik.sdk.camerax.controls

import com.beltevik.sdk.camerax.events.CameraRecordingEvent

import java.io.File

import proguard.KeepLib

@KeepLib
interface RecordingCaptureControl : CaptureControl {
    /**
     * Start capture to a target file
     *
     * @param target Target file to write the recording to
     */
    fun startCapture(target: File)
    fun stopCapture()
    /**
     * Read-only status, while start and stop events arrive through recordingListener.
     */
    val recording : Boolean
    var recordingListener: ((CameraRecordingEvent) -> Unit)?
}
