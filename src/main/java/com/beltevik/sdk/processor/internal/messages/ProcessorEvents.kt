/*
 * Posts and updates processor events on the shared EventBus. sendStart posts a ProcessorStats for
 * a uid, and the two update methods change a stored ProcessorStats looked up by a
 * PROCESSOR-plus-uid key. sendResult posts a key/value result message.
 */
package com.beltevik.sdk.processor.internal.messages

import com.beltevik.sdk.common.internal.events.EventBus

object ProcessorEvents {

    private const val RESULT_TYPE = "PROC_RESULT"
    const val RESULT_OK = "0"

    const val CODE_START = "P_100"
    const val CODE_STEP = "P_101"
    const val CODE_FAILED = "P_999"

    @JvmStatic
    fun sendStart(uid: String) {
        val stats = ProcessorStats(uid)
        EventBus.getInstance().post(stats)
    }

    @JvmStatic
    fun updateState(uid: String, frameCount: Int, isFinalized: Boolean) {
        // lastCount stores the finalized flag as 1 or 0, and each state update also resets
        // lastStatus to RESULT_OK.
        EventBus.getInstance().update(EventBus.key("PROCESSOR", uid)) { stats: ProcessorStats ->
            stats.frameCount = frameCount
            stats.lastCount = if (isFinalized) 1 else 0
            stats.lastStatus = RESULT_OK
        }
    }

    @JvmStatic
    fun updateStatus(uid: String, status: String?, error: String?) {
        // Both fields are overwritten as given, so passing null clears an earlier status or error.
        EventBus.getInstance().update(EventBus.key("PROCESSOR", uid)) { stats: ProcessorStats ->
            stats.lastStatus = status
            stats.lastError = error
        }
    }

    @JvmStatic
    fun sendResult(uid: String, mode: String, loopClosed: Boolean) {
        // The mode goes in as field m through the String branch, and loopClosed as field l through
        // the Boolean branch.
        EventBus.getInstance().post(
            KeyValueMessage(
                RESULT_TYPE, uid,
                "m" to mode,
                "l" to loopClosed
            )
        )
    }
}
