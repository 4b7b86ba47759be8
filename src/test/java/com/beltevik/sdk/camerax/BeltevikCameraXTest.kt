package com.beltevik.sdk.camerax

import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.lifecycle.Lifecycle
import com.beltevik.sdk.camerax.camera2.setup
import com.beltevik.sdk.camerax.captureevents.FrameSensorEvent
import com.beltevik.sdk.camerax.display.DirectTextureViewDisplay
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.usecase.ComputeUseCase
import com.beltevik.sdk.common.ext.Size
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class BeltevikCameraXTest {

    @Test
    fun cameraOpensOnStartFeedsPreviewAndFramesClosesOnStopAndIsReleasedOnDestroy() {
        val app = RuntimeEnvironment.getApplication()
        CameraDevices.install(app)
        val owner = CameraDevices.Owner()
        val camera = BeltevikCameraX.bind(owner.lifecycle, ComputeUseCase)
        val frames = CopyOnWriteArrayList<FrameSensorEvent>()
        camera.fabric.plus(EventRecorder(camera) { if (it is FrameSensorEvent) frames.add(it) })
        val display = DirectTextureViewDisplay(TextureView(app), Size(1280, 720))
        display.onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720)
        camera.setup(display)
        CameraDevices.await(1000) { false }
        assertTrue("no session before start", CameraDevices.openSessions().isEmpty())

        owner.registry.currentState = Lifecycle.State.STARTED
        assertTrue("session configured", CameraDevices.await { CameraDevices.openSessions().any { it.repeating != null } })
        val targets = CameraDevices.openSessions().single().repeating!!.first.single().targets
        assertTrue("preview fed", targets.contains(display.previewSurface))
        assertTrue("frames delivered", CameraDevices.await { CameraDevices.frame(); frames.size >= 2 })
        // each frame comes with the capture result of its own exposure
        assertTrue(frames.all { it.timestamp == it.captureResult.sensorTimestamp && it.timestamp % CameraDevices.FRAME_NS == 0L })

        owner.registry.currentState = Lifecycle.State.CREATED
        assertTrue("closed on stop", CameraDevices.await { CameraDevices.openSessions().isEmpty() })

        owner.registry.currentState = Lifecycle.State.DESTROYED
        assertTrue("camera thread ends on destroy", CameraDevices.await { Thread.getAllStackTraces().keys.none { it.name == "Camera2HandlerThread" && it.isAlive } })
    }

    /** Sees the events the fabric hands its plugins. */
    class EventRecorder(camera: BeltevikCameraX<*>, val onEvent: (Event) -> Unit) : Plugin {
        override val plugins: MutableSet<Plugin> = mutableSetOf()
        override val eventDispatcher: Dispatcher<Event> = camera
        override val lifecycleController: LifecycleController = camera.lifecycleController
        override fun onEvent(event: Event) = onEvent.invoke(event)
        override suspend fun destroy() {}
    }
}
