package com.beltevik.sdk.camerax.controls

import com.beltevik.sdk.camerax.CameraDevices
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.model.CaptureEvent.CaptureStatus
import com.beltevik.sdk.camerax.usecase.FyuseUseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraDevices.FrameDevice::class, CameraDevices.FrameSession::class, CameraDevices.FrameReader::class, CameraDevices.FrameImage::class])
class FyuseCaptureControlTest {

    @Test
    fun startCaptureWritesTheFyuseWorkspaceAndAUserStopEndsTheCapture() {
        val app = RuntimeEnvironment.getApplication()
        val (camera, _) = CameraDevices.start(app, FyuseUseCase)
        val control = camera.requireControl<FyuseCaptureControl>()
        val events = CopyOnWriteArrayList<CameraRecordingEvent.CaptureEvent>()
        control.recordingListener = { if (it is CameraRecordingEvent.CaptureEvent) events.add(it) }
        val dir = File(app.filesDir, "fyuse1").apply { mkdirs() }
        val video = File(dir, "fyuse_raw.mp4")

        // the (refused) licence check runs, then the recording starts in the workspace
        control.startCapture(dir)
        assertTrue(CameraDevices.await { CameraDevices.frame(); events.isNotEmpty() })
        assertEquals(CaptureStatus.CAPTURE_STARTED, events[0].event.captureStatus)
        assertTrue(File(dir, "fyuse.magic").exists())
        // frames the recording logic keeps are encoded into the raw video (the test encoder keeps them raw)
        assertTrue(CameraDevices.await { CameraDevices.frame(); video.length() >= 8L * 1920 * 1080 * 3 / 2 })

        // a stop by the user is not one the recording logic called a success: stopped, then failed
        control.stopCapture()
        assertTrue(CameraDevices.await(10000) { events.size == 3 })
        assertEquals(listOf(CaptureStatus.CAPTURE_STARTED, CaptureStatus.CAPTURE_STOPPED, CaptureStatus.CAPTURE_FAILED),
            events.map { it.event.captureStatus })
        assertEquals("CAPTURE_FAILED. Failure status.", events[2].event.description)
    }
}
