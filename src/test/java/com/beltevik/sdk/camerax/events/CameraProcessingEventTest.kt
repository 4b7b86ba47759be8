package com.beltevik.sdk.camerax.events

import com.beltevik.sdk.camerax.CameraDevices
import com.beltevik.sdk.camerax.controls.FyuseCaptureControl
import com.beltevik.sdk.camerax.usecase.FyuseUseCase
import com.beltevik.sdk.common.ext.internal.compute.pipeline.ARCarPipeline
import com.beltevik.sdk.common.ext.internal.compute.pipeline.ARPipelineListener
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CameraProcessingEventTest {

    @Test
    fun aRegisteredPipelineGetsEachFrameThroughTheEngineAndItsResultsReachItsListener() {
        val app = RuntimeEnvironment.getApplication()
        val (camera, _) = CameraDevices.start(app, FyuseUseCase)
        val bundles = CopyOnWriteArrayList<String>()
        val pipeline = ARCarPipeline("car").apply {
            setListener { event, message, _ -> if (event == ARPipelineListener.EVENT_NEW_BUNDLE) bundles.add(message) }
        }
        camera.sendEvent(CameraProcessingEvent.Register(pipeline))
        val dir = File(app.filesDir, "ar").apply { mkdirs() }
        val video = File(dir, "fyuse_raw.mp4")

        camera.requireControl<FyuseCaptureControl>().startCapture(dir)
        // the engine's result of each frame comes back through the pipeline, and the frame goes on to the recording
        assertTrue(CameraDevices.await { CameraDevices.frame(); bundles.size >= 3 })
        assertTrue(bundles.all { it == "markFrameDone" })
        assertTrue(CameraDevices.await { CameraDevices.frame(); CameraDevices.frames(video) >= 3 })
    }
}
