/*
 * Checks that CameraControl's focus, exposure, white balance, torch and crop calls become capture
 * requests, and that the camera's results come back to controlListener as CameraEvents. It also
 * checks that a CustomConfigEvent override leaves the repeating request once it is reset.
 * lastRepeating() reads the single session's current repeating request. until() pushes a frame on
 * each await pass, so every check gets new frames to act on.
 */
package com.beltevik.sdk.camerax.controls

import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.CaptureRequest
import com.beltevik.sdk.camerax.CameraDevices
import com.beltevik.sdk.camerax.camera2.Camera2Config
import com.beltevik.sdk.camerax.captureevents.CameraControlEvent
import com.beltevik.sdk.camerax.events.CameraEvent
import com.beltevik.sdk.camerax.usecase.ComputeUseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CameraControlTest {

    private fun lastRepeating() = CameraDevices.openSessions().single().repeating!!.first.single()

    private fun until(done: () -> Boolean): Boolean = CameraDevices.await {
        CameraDevices.frame()
        done()
    }

    @Test
    fun controlsBecomeCaptureRequestsAndTheirResultsReachTheControlListener() {
        val app = RuntimeEnvironment.getApplication()
        val (camera, _) = CameraDevices.start(app, ComputeUseCase)
        val control = camera.requireControl<CameraControl>()
        val events = CopyOnWriteArrayList<CameraEvent>()
        // Collects every CameraEvent in a thread-safe list, because results can arrive off the
        // test thread.
        control.controlListener = { events.add(it) }

        control.focus(app, camera, PointF(0.5f, 0.5f))
        assertTrue("focus locked", until { events.any { it is CameraEvent.FocusLocked } })
        // The AF trigger is a one-off request, so it is looked up in CameraDevices.requests rather
        // than in the repeating request. Its region must carry a non-zero metering weight.
        val trigger = CameraDevices.requests.first { it.get(CaptureRequest.CONTROL_AF_TRIGGER) == CaptureRequest.CONTROL_AF_TRIGGER_START }
        assertNotEquals(0, trigger.get(CaptureRequest.CONTROL_AF_REGIONS)!!.single().meteringWeight)
        // After the trigger, the repeating request stays in AF_MODE_AUTO.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, lastRepeating().get(CaptureRequest.CONTROL_AF_MODE))

        control.expose(app, camera, PointF(0.2f, 0.2f))
        assertTrue("exposure converged", until { events.any { it is CameraEvent.ExposureConverged } })
        // Exposure on a point first runs an AE precapture trigger; then the repeating request
        // locks exposure.
        assertTrue(CameraDevices.requests.any { it.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER) == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START })
        assertTrue("exposure locked", until { lastRepeating().get(CaptureRequest.CONTROL_AE_LOCK) == true })

        control.whiteBalance(PointF(10f, 10f))
        assertTrue("white balance set", until { events.any { it is CameraEvent.WhiteBalanceSet } })
        // Setting white balance turns auto white balance off in the repeating request.
        assertTrue(until { lastRepeating().get(CaptureRequest.CONTROL_AWB_MODE) == CaptureRequest.CONTROL_AWB_MODE_OFF })

        control.enableTorch(true)
        // Torch and crop are set back to back and checked together in one repeating request; the
        // crop rectangle must arrive unchanged.
        control.setCropRegion(Rect(1000, 750, 3000, 2250))
        assertTrue("torch and zoom", until {
            lastRepeating().get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH &&
                lastRepeating().get(CaptureRequest.SCALER_CROP_REGION) == Rect(1000, 750, 3000, 2250)
        })
    }

    @Test
    fun aCustomConfigLeavesTheRepeatingRequestWhenReset() {
        val app = RuntimeEnvironment.getApplication()
        val (camera, _) = CameraDevices.start(app, ComputeUseCase)
        // the low-light exposure's manual override, then its reset (ScalingExposureControlPlugin)
        camera.sendEvent(CameraControlEvent.CustomConfigEvent(Camera2Config().apply { put(CaptureRequest.CONTROL_AWB_LOCK, true) }))
        assertTrue("override on", until { lastRepeating().get(CaptureRequest.CONTROL_AWB_LOCK) == true })
        // A list holding one empty Camera2Config acts as the reset; afterwards the lock only has
        // to be not true, so either null or false passes.
        camera.sendEvent(CameraControlEvent.CustomConfigEvent(singleConfig = listOf(Camera2Config())))
        assertTrue("override off", until { lastRepeating().get(CaptureRequest.CONTROL_AWB_LOCK) != true })
    }
}
