/*
 * Records taps, scrolls and scales on a fyuse as frame events, each timed in milliseconds from
 * startTimestamp and tagged with a frame index. Callers feed the current frame through
 * updateCurrentFrame, and the gesture methods build events that pass through addIfValid and
 * addEvent. Those two drop negative indices and repeat taps, track the first and largest frame
 * index, and keep the list grouped as taps, then scrolls, then scales. Gestures are recorded only
 * while start() has not been called. When gesture analytics is enabled, init hooks the fyuse's
 * tilt counter to update lastFrame, and release() unhooks it.
 */
package com.beltevik.sdk.viewer.internal.analytics

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import com.beltevik.sdk.common.DLog

/**
 * GestureRecordingSession records and stores the gesture events (taps, scrolls and scales) of a fyuse.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class GestureRecordingSession(
    var isLocal: Boolean = false,
    val fyuseId: String,
    val startTimestamp: Long,
    val width: Int,
    val height: Int,
    var isFullscreen: Boolean = false
) {

    /**
     * Stays zero until start() sets it. isStarted is derived from it, and once it is set, the
     * gesture methods ignore input.
     */
    var startedAt: Long = 0
        private set
    /**
     * Time of the last accepted tap, read and updated by shouldSample.
     */
    private var lastSampleTime: Long = 0
    /**
     * Holds the tilt counter's running total while the listener from init is attached.
     */
    var lastFrame: Int = 0
    var tapCount: Int = 0
        private set
    var scrollCount: Int = 0
        private set
    var scaleCount: Int = 0
        private set
    var maxIndex: Int = 0
        private set
    /**
     * Frame index of the last event passed to addEvent. It starts at -1, so no valid first tap can
     * match it.
     */
    private var lastEventIndex: Float = -1f
    var firstIndex: Int = -1
        private set
    /**
     * Stays -1 until updateCurrentFrame is called, so gestures before that get index -1 and
     * addIfValid drops them.
     */
    private var currentFrame: Float = -1f

    @VisibleForTesting
    val events = ArrayList<FrameEvent>()

    init {
        if (GestureAnalytics.isEnabled()) {
            // getCounter creates a counter when none is cached for this fyuse, and this assignment
            // replaces any earlier primary listener.
            TiltsCollector.getCounter(fyuseId)?.primaryListener = CountListener { count -> lastFrame = count }
        }
    }

    fun updateCurrentFrame(currentFrameIndex: Float) {
        currentFrame = currentFrameIndex
    }

    fun onScroll(distanceX: Float, distanceY: Float) {
        // The float frame is truncated, so 3.7 is recorded as frame 3.
        addScrollEvent(currentFrame.toInt(), distanceX, distanceY)
    }

    fun onScale(scale: Float, focusX: Float, focusY: Float) {
        addScaleEvent(currentFrame.toInt(), scale, focusX, focusY)
    }

    @Suppress("TooGenericExceptionCaught")
    private fun addScrollEvent(index: Int, distanceX: Float, distanceY: Float) {
        if (!isStarted) {
            try {
                // The time offset is narrowed to Int milliseconds relative to startTimestamp.
                val action: FrameEvent = PointEvent(
                    index,
                    (System.currentTimeMillis() - startTimestamp).toInt(),
                    distanceX,
                    distanceY
                )
                addIfValid(action)
            } catch (e: NullPointerException) {
                DLog.error("GestureRecordingSession", e.message, e)
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun addScaleEvent(index: Int, scale: Float, focusX: Float, focusY: Float) {
        if (!isStarted) {
            try {
                val action: FrameEvent = ScaleEvent(
                    index,
                    (System.currentTimeMillis() - startTimestamp).toInt(),
                    scale,
                    focusX,
                    focusY
                )
                addIfValid(action)
            } catch (e: NullPointerException) {
                DLog.error("GestureRecordingSession", e.message, e)
            }
        }
    }

    fun getEvent(index: Int): FrameEvent {
        return events[index]
    }

    private fun isRepeatTap(gestureEvent: FrameEvent): Boolean {
        // Only taps are deduplicated. A tap on the same frame as the previous event of any kind is
        // dropped; for example, a tap at frame 4 right after a scroll at frame 4.
        return gestureEvent is SimpleFrameEvent && gestureEvent.frameIndex.toFloat() == lastEventIndex
    }

    private fun addIfValid(action: FrameEvent) {
        if (action.frameIndex < 0) {
            return
        }
        addEvent(action)
    }

    fun addEvent(gestureEvent: FrameEvent) {
        if (isRepeatTap(gestureEvent)) {
            return
        }

        val index = gestureEvent.frameIndex
        // Index bookkeeping happens before the size cap, so firstIndex and maxIndex still move
        // when an event is not stored. The same holds for FrameEvent types that none of the
        // branches below store.
        lastEventIndex = index.toFloat()
        if (maxIndex < index) {
            maxIndex = index
        }
        if (firstIndex < 0) {
            firstIndex = index
        }

        if (events.size >= MAX_EVENTS) {
            DLog.debug("GestureRecordingSession", "Max amount of events reached, ignore event.")
            return
        }

        // Taps come first, then scrolls, then scales
        if (gestureEvent is SimpleFrameEvent) {
            // Inserting at tapCount keeps taps contiguous at the front. With [tap, tap, scroll], a
            // new tap goes to position 2, and a scroll arriving after it goes to tapCount +
            // scrollCount = 4, the end of the scroll group; scales are always appended.
            events.add(tapCount, gestureEvent)
            tapCount++
        } else if (gestureEvent is PointEvent) {
            events.add(tapCount + scrollCount, gestureEvent)
            scrollCount++
        } else if (gestureEvent is ScaleEvent) {
            events.add(gestureEvent)
            scaleCount++
        }
    }

    @VisibleForTesting
    fun shouldSample(time: Long): Boolean {
        // Example: with lastSampleTime at 5000, a call at 5600 returns false and leaves it
        // unchanged, while a call at 6000 returns true and moves it to 6000.
        val isValid = (time - lastSampleTime) >= DEFAULT_MIN_INTERVAL_MS
        if (isValid) {
            lastSampleTime = time
        }
        return isValid
    }

    @Suppress("TooGenericExceptionCaught")
    @JvmOverloads
    fun onTap(index: Int = currentFrame.toInt()) {
        val time = System.currentTimeMillis()
        // shouldSample runs first, so it updates lastSampleTime even when the session is started
        // and the tap is ignored.
        if (shouldSample(time) && !isStarted) {
            try {
                val action: FrameEvent =
                    SimpleFrameEvent(index, (time - startTimestamp).toInt())
                addIfValid(action)
            } catch (e: NullPointerException) {
                DLog.error("GestureRecordingSession", e.message, e)
            }
        }
    }

    fun onTapAtDefaultIndex() {
        onTap()
    }

    fun start() {
        // After this, isStarted is true, and onTap, onScroll and onScale ignore further input.
        startedAt = System.currentTimeMillis()
    }

    fun release() {
        // Clears the primary listener so lastFrame stops following tilts. getCounter creates a
        // counter here if none is cached.
        TiltsCollector.getCounter(fyuseId)?.primaryListener = null
    }

    val isStarted: Boolean
        get() = startedAt > 0

    val isDisabled: Boolean
        get() = false

    val hasNoEvents: Boolean
        get() = events.isEmpty()

    val eventCount: Int
        get() = events.size

    companion object {
        const val DEFAULT_MIN_INTERVAL_MS = 1000
        private const val TAG = "GestureRecordingSession"
        /**
         * Hard cap on stored events; addEvent drops any event beyond it.
         */
        private const val MAX_EVENTS = 1_000_000
        private const val DEFAULT_INDEX = 1

        @VisibleForTesting
        fun reset() {
        }
    }

    override fun toString(): String {
        return javaClass.name + "@" + fyuseId
    }
}
