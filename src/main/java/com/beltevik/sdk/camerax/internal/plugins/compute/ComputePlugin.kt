package com.beltevik.sdk.camerax.internal.plugins.compute

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.controls.ComputeControl
import com.beltevik.sdk.camerax.captureevents.FrameSensorEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.plugins.BasePlugin
import com.beltevik.sdk.common.FyuseSDK

import java.nio.ByteBuffer

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/** When attached this plugin passes a copy of the camera frames' YUV data to the [computeListener]
 * to perform custom computations on them; a new frame is taken only after the previous computation finished.
 */

@RestrictTo(RestrictTo.Scope.LIBRARY)
class ComputePlugin(
    eventDispatcher: Dispatcher<Event>,
    lifecycleController: LifecycleController
) : BasePlugin(eventDispatcher, lifecycleController), ComputeControl {

    private var yuvBuffer: ByteBuffer? = null

    private var pendingFrameJob: Deferred<Unit>? = null

    /**
     * Callback receiving a copy of the frame's YUV data together with its width, height and format.
     * It is invoked on [Dispatchers.IO].
     */
    override var computeListener
            : (suspend (buffer: ByteBuffer, width: Int, height: Int, format: Int) -> Unit)? =
        null

    // need to set this to be true to start
    override var interceptingEnabled: Boolean = false

    override fun onEvent(event: Event) {
        // Frames are ignored until the SDK is initialized; every event still reaches super.
        if (FyuseSDK.isInitialized() && event is FrameSensorEvent) {
            // This is true when there is no job or the last job has finished; frames that arrive
            // while a job runs are dropped.
            if (interceptingEnabled && (pendingFrameJob?.isCompleted != false)) {
                val frame = event.frame
                // keep the frame alive until its data has been copied
                frame.retain()
                var frameReleased = false
                pendingFrameJob = lifecycleController.async(Dispatchers.IO) {
                    val width = frame.width
                    val height = frame.height
                    try {
                        // The previous buffer is passed back in, and the result is kept for the next
                        // frame.
                        yuvBuffer = frame.cloneYuv(yuvBuffer)
                    } finally {
                        // The frame is released right after copying, so it is not held while the
                        // listener runs.
                        frameReleased = true
                        frame.release()
                    }
                    yuvBuffer?.let {
                        computeListener?.invoke(it, width, height, 1)
                    }
                }
                pendingFrameJob?.invokeOnCompletion {
                    if (!frameReleased) {
                        frameReleased = true
                        frame.release()
                    }
                }
            }
        }
        super.onEvent(event)
    }
}
