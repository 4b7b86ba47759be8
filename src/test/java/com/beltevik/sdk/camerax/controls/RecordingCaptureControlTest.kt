package com.beltevik.sdk.camerax.controls

import com.beltevik.sdk.camerax.CameraDevices
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.model.CaptureEvent.CaptureStatus
import com.beltevik.sdk.camerax.usecase.VideoUseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RecordingCaptureControlTest {

    @Test
    fun startAndStopWriteAnMp4AndSendStoppedCompletedOrFailedEvents() {
        val app = RuntimeEnvironment.getApplication()
        val (camera, _) = CameraDevices.start(app, VideoUseCase)
        val control = camera.requireControl<RecordingCaptureControl>()
        val statuses = CopyOnWriteArrayList<CaptureStatus>()
        control.recordingListener = { if (it is CameraRecordingEvent.CaptureEvent) statuses.add(it.event.captureStatus) }
        val video = File(app.filesDir, "video.mp4")

        control.startCapture(video)
        assertTrue(control.recording)
        // the recording surface joins the preview in the repeating request, and each frame is encoded
        assertTrue(CameraDevices.await { CameraDevices.openSessions().single().repeating?.first?.single()?.targets?.size == 2 })
        repeat(5) { CameraDevices.frame() }
        CameraDevices.await(500) { false }
        control.stopCapture()
        assertTrue(CameraDevices.await { statuses.contains(CaptureStatus.CAPTURE_COMPLETED) })
        assertEquals(setOf(CaptureStatus.CAPTURE_STOPPED, CaptureStatus.CAPTURE_COMPLETED), statuses.toSet())
        assertFalse(control.recording)
        assertTrue(video.length() > 0)

        // a recording that gets no frame fails and leaves no file
        statuses.clear()
        val empty = File(app.filesDir, "empty.mp4")
        // accepted once the stopped recording has handed its surface back
        assertTrue(CameraDevices.await { control.startCapture(empty); control.recording })
        control.stopCapture()
        assertTrue(CameraDevices.await { statuses.contains(CaptureStatus.CAPTURE_FAILED) })
        assertFalse(empty.exists())
    }
}
