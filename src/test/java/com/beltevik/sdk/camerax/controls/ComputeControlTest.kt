/*
 * Checks that ComputeControl hands frames to computeListener only while interceptingEnabled is
 * true, with one call for each frame delivered and each call carrying the full YUV 4:2:0 buffer.
 */
package com.beltevik.sdk.camerax.controls

import com.beltevik.sdk.camerax.CameraDevices
import com.beltevik.sdk.camerax.usecase.ComputeUseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ComputeControlTest {

    @Test
    fun withInterceptionOnEachFrameReachesTheComputeListenerAsYuv() {
        val (camera, _) = CameraDevices.start(RuntimeEnvironment.getApplication(), ComputeUseCase)
        val control = camera.requireControl<ComputeControl>()
        val frames = CopyOnWriteArrayList<ByteArray>()
        // Copies the remaining bytes into a new array, so the test keeps each frame's contents.
        control.computeListener = { output, _, _, _ -> frames.add(ByteArray(output.remaining()).also { output.get(it) }) }

        CameraDevices.frame()
        // A half-second wait on a never-true condition gives a stray frame time to arrive.
        CameraDevices.await(500) { false }
        assertTrue("nothing without interception", frames.isEmpty())

        control.interceptingEnabled = true
        CameraDevices.frame()
        assertTrue(CameraDevices.await { frames.size == 1 })
        CameraDevices.frame()
        assertTrue(CameraDevices.await { frames.size == 2 })
        // the 1920x1080 YUV 4:2:0 frame the camera delivered: a grey Y plane, then the chroma
        assertEquals(1920 * 1080 * 3 / 2, frames[1].size)
        // The Y plane (1920 × 1080 = 2,073,600 bytes) plus chroma (1,036,800) makes the 3,110,400
        // bytes checked above, and every byte, chroma included, is 0x80.
        assertTrue(frames[1].all { it == 0x80.toByte() })
    }
}
