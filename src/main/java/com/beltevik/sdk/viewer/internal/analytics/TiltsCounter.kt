package com.beltevik.sdk.viewer.internal.analytics

/**
 * The TiltsCounter keeps count of the tilt events of a fyuse and reports them in batches.
 */
class TiltsCounter(
    val uid: String
) {

    private var pendingCount = 0
    var totalCount = 0
        private set

    var primaryListener: CountListener? = null
    var secondaryListener: CountListener? = null

    /**
     * Increments internal counters, fires the listeners and flushes once enough counts are pending.
     */
    fun increment() {
        // Secondary is notified before primary. Both receive the running total.
        totalCount++
        pendingCount++

        secondaryListener?.onCount(totalCount)
        primaryListener?.onCount(totalCount)

        // With a threshold of 10, the 10th increment reports 10 and resets pending to 0, while
        // totalCount keeps rising.
        if (pendingCount >= TiltsCollector.FLUSH_THRESHOLD) {
            flush()
        }
    }

    /**
     * Passes the pending count to the [TiltsReporter].
     */
    fun flush() {
        // Nothing is reported when there are no pending counts.
        if (pendingCount == 0) {
            return
        }
        TiltsReporter.report(uid, pendingCount)
        pendingCount = 0
    }

    override fun toString(): String {
        return "[$uid,$pendingCount,$totalCount]"
    }
}
