package com.beltevik.sdk.viewer.internal.analytics

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog

/**
 * The TiltsCollector keeps one [TiltsCounter] per fyuse id.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
object TiltsCollector {

    private const val TAG = "TiltsCollector"
    private val counters = hashMapOf<String, TiltsCounter>()

    @JvmField
    val FLUSH_THRESHOLD = 10

    /**
     * Given a fyuse id, returns a [TiltsCounter] for that fyuse.
     */
    @Synchronized
    @JvmStatic
    fun getCounter(uid: String): TiltsCounter {
        // Creates the counter on first request, so this never returns null.
        return counters[uid] ?: run {
            TiltsCounter(uid).also {
                counters[uid] = it
            }
        }
    }

    /**
     * Request a counter object remove from the cache and report any collected events.
     *
     * @param counter the counter object to flush
     */
    @Synchronized
    fun flushCounter(counter: TiltsCounter?) {
        counter?.let {
            DLog.debug(TAG, "Flush tilts counter: $it")
            // Reports pending counts before removing the counter. A later getCounter for the same
            // uid starts a new counter at 0 with no listeners.
            it.flush()
            counters.remove(it.uid)
        }
    }
}
