package com.beltevik.sdk.camerax.dispatch.sync

import androidx.annotation.GuardedBy
import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.postEvent
import com.beltevik.sdk.camerax.camera.TotalCaptureResult
import com.beltevik.sdk.camerax.captureevents.CaptureResultEvent
import com.beltevik.sdk.camerax.captureevents.FrameSensorEvent
import com.beltevik.sdk.camerax.captureevents.FyuseCameraFrameEvent
import com.beltevik.sdk.camerax.captureevents.ImuEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.imu.SensorSource
import com.beltevik.sdk.camerax.internal.utils.TimeBase
import beltevik.vislib.SensorEvent
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach

/**
 * [Dispatcher] implementation for [FyuseCameraFrameEvent] to sync with [CaptureResultEvent].
 * If there are no [CaptureResultEvent]s ahead of incoming [FyuseCameraFrameEvent]s they can be received just after activation.
 * @param parentDispatcher parent dispatcher
 * @param lifecycleController lifecycle controller instance
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class FrameSyncDispatcher(
    parentDispatcher: Dispatcher<Event>,
    override val lifecycleController: LifecycleController,
) : Dispatcher<Any> {
    private var imuData: SensorSource? = null
    private var parentDispatcher: Dispatcher<Event>? = parentDispatcher
    /**
     * Frames still in the channel when it drops them undelivered are released here, so their
     * retained buffers are not leaked.
     */
    override val channel = Channel<Any>(capacity = Channel.UNLIMITED) {
        // Release not delivered FyuseCameraFrameEvent
        (it as? FyuseCameraFrameEvent)?.fyuseCameraFrame?.release()
    }
    private val lock = Any()
    private var enabled = true

    @GuardedBy("eventsLock")
    var pendingFrames = ConcurrentLinkedQueue<FyuseCameraFrameEvent>()

    @GuardedBy("eventsLock")
    var pendingResults = ConcurrentLinkedQueue<CaptureResultEvent>()

    private var sensorTimeBase = TimeBase.TIME_BASE_UNKNOWN
    private var frameTimeBase = TimeBase.TIME_BASE_UNKNOWN

    init {
        // Every event is handled on the single event-handler thread in arrival order; the loop
        // ends once destroy() closes the channel.
        launch(EventHandlerHolder.mainDispatcher) { channel.consumeEach { sendEvent(it) } }
    }

    // Update sensorTimeBase from the first SensorEvent.
    private fun updateTimeBase(event: SensorEvent) {
        // Sensor samples drained before the first frame has set frameTimeBase never fix
        // sensorTimeBase.
        if (frameTimeBase == TimeBase.TIME_BASE_UNKNOWN) {
            // If frameTimeBase is unknown, we haven't set up the Image stream yet (which comes first in CameraX), so return.
            return
        }
        if (sensorTimeBase == TimeBase.TIME_BASE_UNKNOWN) {
            sensorTimeBase = TimeBase.fromTimestamp(event.timestamp.toLong())
        }
    }

    // Dispatch FyuseCameraFrameEvent with everything we need
    private fun dispatchFrame(
        fyuseCameraFrameEvent: FyuseCameraFrameEvent,
        captureResult: TotalCaptureResult,
    ) {
        val sensorEvents = imuData?.drainSamples() ?: listOf()
        if (sensorEvents.isNotEmpty()) {
            updateTimeBase(sensorEvents.first())
        }
        // Converts all sensor event timestamps into timestamps in the video timebase.
        sensorEvents.forEach {
                        it.timestamp = (FyuseCameraFrameEvent.convertTimestamp(it.timestamp, frameTimeBase) / 1e9)
        }

        // The frame is released when delivery fails, and directly when there is no parent
        // dispatcher after destroy().
        parentDispatcher?.postEvent(
            FrameSensorEvent(
                frame = fyuseCameraFrameEvent,
                captureResult = captureResult,
                sensorEvents = sensorEvents,
            ),
        ) {
            fyuseCameraFrameEvent.fyuseCameraFrame.release()
        } ?: fyuseCameraFrameEvent.fyuseCameraFrame.release()
    }

    fun activate() {
        // destroy() nulls parentDispatcher, so a destroyed dispatcher cannot be re-enabled.
        parentDispatcher ?: throw IllegalStateException("Activating not allowed after destroy")
        synchronized(lock) {
            enabled = true
        }
    }

    fun deactivate() {
        synchronized(lock) {
            enabled = false
        }
    }

    fun releasePending() {
        synchronized(lock) {
            // Disable during clearing sources
            val wasEnabled = enabled
            // deactivate() re-enters the same monitor, which JVM locks allow; enabled is restored
            // afterwards, so clearing does not change the caller's state.
            deactivate()
            pendingFrames.forEach { it.fyuseCameraFrame.release() }
            pendingFrames.clear()
            pendingResults.clear()
            enabled = wasEnabled
        }
    }

    fun destroy() {
        // Disabling first makes later sendEvent calls bypass the queues and go straight to the
        // parent, so nothing new is queued while pending frames are released.
        deactivate()
        // Release all collected before destroy
        releasePending()
        channel.close()
        parentDispatcher = null
        imuData = null
    }

    /**
     * The wrapper holds only a weak reference, so handing it out does not keep this dispatcher
     * alive; once collected, sendEvent does nothing and the property getters throw.
     */
    fun getEventDispatcher(): Dispatcher<Event> = (object : Dispatcher<Event> {
        val owner = WeakReference(this@FrameSyncDispatcher)
        override fun sendEvent(event: Event) =
            owner.get()?.sendEvent(event) ?: Unit

        @Suppress("UNCHECKED_CAST")
        override val channel: Channel<Event>
            get() = owner.get()?.channel as? Channel<Event>
                ?: throw IllegalStateException("EA already collected by GC")

        override val lifecycleController: LifecycleController
            get() = owner.get()?.lifecycleController ?: throw IllegalStateException(
                "EA already collected by GC",
            )
    })

    override fun sendEvent(event: Any) {
        // Events that are disabled or outside the synced types skip matching; only Event instances
        // are forwarded and anything else is dropped.
        if (!enabled || (event !is ImuEvent && event !is CaptureResultEvent && event !is FyuseCameraFrameEvent)) {
            if (event is Event) {
                parentDispatcher?.sendEvent(event)
            }
            return
        }
        synchronized(lock) {
            if (event is ImuEvent.ImuProviderEvent) {
                imuData = event.provider
                return
            }
            // Handle SensorHistory event
            if (event is ImuEvent.SensorHistoryEvent) {
                // With no source, dispatchFrame attaches an empty sample list.
                imuData = null
                return
            }

            if (event !is FyuseCameraFrameEvent) {
                if (event is CaptureResultEvent) {
                    // Find pending frame
                    var frame = pendingFrames.peek()
                    // Matching needs equal timestamps; queued frames older than this result are
                    // dropped and released, and release errors are ignored.
                    while (frame != null && frame.timestamp < event.timestamp) {
                        pendingFrames.poll()
                        try {
                            frame.fyuseCameraFrame.release()
                        } catch (e: Exception) { // ignore mismatch errors
                        }
                        frame = pendingFrames.peek()
                    }
                    // No queued frame has this exact timestamp, so the result waits for its frame.
                    if (frame == null || frame.timestamp != event.timestamp) {
                        // We haven't received a FyuseCameraFrameEvent yet, so store this for later.
                        pendingResults.add(event)
                    } else {
                        // We may receive multiple CaptureCompleted events for a single frame when physical cameras are involved. Either way, we always send the
                        // dispatched result to be associated with the frame.
                        val physicalResult =
                            event.captureResult.getPhysicalCaptureResult(frame.fyuseCameraFrame.cameraId)
                        if (physicalResult != null) {
                            // Keep pending capture result until we receive the physical camera event we need.
                            pendingResults.add(event)
                            dispatchFrame(frame, physicalResult)
                        } else {
                            // Could not find logical or physical camera with getPhysicalCaptureResult.
                            // Remove the pending capture result and fall back to the logical one.
                            pendingResults.remove(event) // Remove event
                            dispatchFrame(frame, event.captureResult)
                        }
                        // The matched frame is at the queue head after the loop above and leaves
                        // the queue once dispatched.
                        pendingFrames.poll()
                    }
                }
                return
            }

            // We will receive multiple CaptureCompleted events for a single physical frame camera. In this case, we keep the frame until we
            // receive the correct CaptureCompleted from Camera2 for that physical camera.
            if (frameTimeBase == TimeBase.TIME_BASE_UNKNOWN) {
                // The first frame fixes the frame time base, which also lets updateTimeBase start
                // accepting sensor samples.
                frameTimeBase = TimeBase.fromTimestamp(event.fyuseCameraFrame.timestamp)
            }

            // Retained while queued or in flight; released after delivery, on drop, or by
            // releasePending().
            event.fyuseCameraFrame.retain()

            // Skip undispatched CaptureResults before dispatch
            var result = pendingResults.peek()
            // Results older than this frame hold no buffer, so they are discarded without release.
            while (result != null && result.timestamp < event.timestamp) {
                pendingResults.poll()
                result = pendingResults.peek()
            }

            if (result != null && result.timestamp == event.timestamp) {
                val physicalResult =
                    result.captureResult.getPhysicalCaptureResult(event.fyuseCameraFrame.cameraId)
                if (physicalResult != null) {
                    // Keep pending capture result until we receive the physical camera event we need.
                    dispatchFrame(event, physicalResult)
                } else {
                    // Could not find logical or physical camera with getPhysicalCaptureResult.
                    // Remove the pending capture result and fall back to the logical one.
                    pendingResults.poll() // Remove event
                    dispatchFrame(event, result.captureResult)
                }
            } else {
                // Save for later capture result
                pendingFrames.add(event)
            }
        }
    }
}
