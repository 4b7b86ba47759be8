/*
 * Runs a fyuse capture end to end. It sets the recording mode, starts capture into a directory and
 * feeds frames until the raw video holds at least eight. It then stops and checks the STARTED,
 * STOPPED, COMPLETED status sequence, the workspace files, the motion log and the mode recorded in
 * fyuse.magic. A second test checks that a FrameMPEGEncoder that was started and readied but never
 * fed can still quit within five seconds.
 */
package com.beltevik.sdk.camerax.controls

import android.graphics.Bitmap
import com.beltevik.sdk.camerax.CameraDevices
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.internal.plugins.fyuse.FyuseRecordingMode
import com.beltevik.sdk.camerax.model.CaptureEvent.CaptureStatus
import com.beltevik.sdk.camerax.usecase.FyuseUseCase
import com.beltevik.sdk.common.ext.internal.encoder.FrameMPEGEncoder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class FyuseCaptureControlTest {

    @Test
    fun startThenStopCaptureWritesTheFyuseWorkspaceAndSendsCompleted() {
        val app = RuntimeEnvironment.getApplication()
        val (camera, _) = CameraDevices.start(app, FyuseUseCase)
        val control = camera.requireControl<FyuseCaptureControl>()
        val events = CopyOnWriteArrayList<CameraRecordingEvent.CaptureEvent>()
        control.recordingListener = { if (it is CameraRecordingEvent.CaptureEvent) events.add(it) }
        // The capture directory is created up front, and the raw video path inside it is named so
        // that its first frame can be registered.
        val dir = File(app.filesDir, "fyuse1").apply { mkdirs() }
        val video = File(dir, "fyuse_raw.mp4")
        // the decoder's first frame of the recorded video
        ShadowMediaMetadataRetriever.addFrame(video.absolutePath, 0, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))

        // without a licence the car mode falls back to manual; the refused check doesn't stop the recording
        control.setRecordingMode(FyuseRecordingMode.CARV2)
        control.startCapture(dir)
        // Each await pass pushes one frame until the first capture event arrives.
        assertTrue(CameraDevices.await { CameraDevices.frame(); events.isNotEmpty() })
        assertEquals(CaptureStatus.CAPTURE_STARTED, events[0].event.captureStatus)
        // frames the recording logic keeps are encoded into the raw video
        assertTrue(CameraDevices.await { CameraDevices.frame(); CameraDevices.frames(video) >= 8 })

        control.stopCapture()
        // A longer ten-second limit covers both the STOPPED and the COMPLETED events following the
        // stop.
        assertTrue(CameraDevices.await(10000) { events.size == 3 })
        assertEquals(listOf(CaptureStatus.CAPTURE_STARTED, CaptureStatus.CAPTURE_STOPPED, CaptureStatus.CAPTURE_COMPLETED),
            events.map { it.event.captureStatus })
        // The COMPLETED event points at fyuse.fyu inside the capture directory.
        assertEquals(File(dir, "fyuse.fyu").absolutePath, events[2].event.recordedFyuseLocation)
        listOf("fyuse.fyu", "fyuse.magic", "fyuse_raw.mp4", "thumb.jpg", "motion.dat").forEach { assertTrue(it, File(dir, it).exists()) }
        // the motion sensors' samples, one line each
        assertTrue(File(dir, "motion.dat").readLines().size >= 8)
        val fyuse = JSONObject(File(dir, "fyuse.magic").readText())
        // Following the fallback noted above, the mode written to fyuse.magic is "manual" even
        // though CARV2 was requested.
        assertEquals("manual", fyuse.getString("recordingMode"))
    }

    @Test
    fun theCaptureEncoderQuitBeforeItRecordedEnds() {
        val app = RuntimeEnvironment.getApplication()
        CameraDevices.install(app)
        // the fyuse capture's encoder, started but given up before its recording began
        val encoder = FrameMPEGEncoder(1920, 1080, true, false)
        encoder.toFile(File(app.filesDir, "unused.mp4"))
        encoder.start()
        encoder.waitForReady()
        assertTrue(encoder.isValid)

        // quit() runs on its own thread, so a hang fails the isAlive check after 5000 ms instead
        // of blocking the test.
        val quit = Thread { encoder.quit() }.apply { start(); join(5000) }
        assertFalse(quit.isAlive)
    }
}
