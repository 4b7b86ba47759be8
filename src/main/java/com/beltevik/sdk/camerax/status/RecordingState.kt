/*
 * Holds one keyed status snapshot. A category and an id form its EventBus key. The public state,
 * status and message, plus the private sizes and counters set through the setters, are all
 * rendered on one line by toString. Instances come only from the companion: a camera entry keyed
 * by its lens facing, with state already set from its open flag, or a recording entry keyed by its
 * uid.
 */
package com.beltevik.sdk.camerax.status

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.ext.Size
import com.beltevik.sdk.common.internal.events.EventBus

/**
 * The state of the camera or of one recording as [StatusReporter] reports it on the [EventBus].
 * A recording's state is kept under the key ("RECORDING", uid), where its updates find it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class RecordingState private constructor(
    private val category: String,
    private val id: String,
    private val lensFacing: Int,
) : EventBus.Keyed {
    var state: String? = null
    var status: String? = null
    var message: String? = null
    private var previewSize: Size? = null
    private var processedSize: Size? = null
    private var recordingSize: Size? = null
    private var invalidFrameCount = 0
    private var frameCount = 0
    private var averageFps = 0.0

    override fun getKey(): String = EventBus.key(category, id)

    fun setPreviewSize(size: Size) { previewSize = size }
    fun setProcessedSize(size: Size) { processedSize = size }
    fun setRecordingSize(size: Size) { recordingSize = size }
    fun setInvalidFrameCount(count: Int) { invalidFrameCount = count }
    fun setFrameCount(count: Int) { frameCount = count }
    fun setAverageFps(fps: Double) { averageFps = fps }

    override fun toString() = "$category[$id] lens=$lensFacing state=$state status=$status message=$message " +
        "preview=$previewSize processed=$processedSize recording=$recordingSize frames=$frameCount " +
        "invalid=$invalidFrameCount fps=$averageFps"

    companion object {
        /**
         * The lens facing doubles as the id, so lens 1 is keyed ("CAMERA", "1"), and every later
         * snapshot for that lens carries the same key.
         */
        fun forCamera(lensFacing: Int, open: Boolean) =
            RecordingState("CAMERA", lensFacing.toString(), lensFacing).apply { state = if (open) "OPEN" else "CLOSED" }

        fun forRecording(lensFacing: Int, uid: String) = RecordingState("RECORDING", uid, lensFacing)
    }
}
