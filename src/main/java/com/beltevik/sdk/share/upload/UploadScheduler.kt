package com.beltevik.sdk.share.upload

import android.net.TrafficStats
import android.net.Uri
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.share.FyuseShare
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ScheduledThreadPoolExecutor

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal object UploadScheduler {

    //
    // Upload scheduler objects and constants
    //
    private val tasks = ConcurrentLinkedQueue<UploadSession>()
    private const val MIN_POOL_SIZE = 2
    private var poolSize = MIN_POOL_SIZE

    /**
     * Stays -1 until adjustPoolSize first runs with a context.
     */
    private var uid = -1

    //
    // Upload options
    //
    private var userChunkSize: Long = 0

    private const val RESULT_ADDED = 1
    const val RESULT_INVALID = -1
    const val RESULT_DUPLICATE = 0

    private const val DEFAULT_CHUNK_SIZE = 20 * 1024 * 1024L // 20 MB in bytes.

    //
    // Bandwidth statistics
    //
    @Suppress("PrivatePropertyName")
    private const val MAX_SPEED_SAMPLES = 6
    /**
     * Keys 1..MAX_SPEED_SAMPLES, one running average per active thread count.
     */
    private val speedSamples = ConcurrentHashMap<Int, SpeedAverage>()
    /**
     * -2 means not yet initialized. Once TrafficStats returns -1, speed sampling stays off for
     * good.
     */
    private var lastUidTxBytes = -2L
    private var currentSpeed = 0.0
    private var lastSampleTime: Long = 0
    private var lastTxBytes: Long = 0

    /**
     * Returns the scheduler instance.
     */
    @JvmStatic
    @Synchronized
    fun getInstance() = this

    @JvmStatic
    fun reset() {
    }

    /**
     * Cancels the upload of [uri]. Returns a [FyuseShare] result code.
     */
    fun cancelTask(uri: Uri, isUserCancelled: Boolean, isNetDropped: Boolean): Int {
        // Only active tasks are found, so an inactive upload for the same path reports not found.
        val task = findTask(uri) ?: return FyuseShare.resultNotFound()
        return if (!task.exit(isUserCancelled, isNetDropped)) FyuseShare.resultCancelFailed() else FyuseShare.resultCancelled()
    }

    /**
     * Returns RESULT_ADDED, RESULT_DUPLICATE or RESULT_INVALID; a null path is always invalid.
     */
    fun addTask(newTask: UploadSession): Int {
        if (newTask.fileUri.path == null) {
            return RESULT_INVALID
        }
        // Locking on the queue makes the duplicate check and the add one step for concurrent
        // addTask callers.
        synchronized(tasks) {
            findTask(newTask.fileUri)?.let {
                // A healthy upload for the same path is kept and the new one rejected; a stalled
                // active one is cancelled and replaced.
                if (it.isHealthy()) {
                    return RESULT_DUPLICATE
                }
                cancelTask(it.fileUri, false, false)
            }
            tasks.add(newTask)
        }
        return RESULT_ADDED
    }

    @VisibleForTesting
    internal fun cancelAllTasks() {
        // Removing while iterating is allowed, because ConcurrentLinkedQueue iterators are weakly
        // consistent.
        tasks.forEach {
            if (it.isActive()) it.exit(false, false)
            removeTask(it)
        }
    }

    @VisibleForTesting
    internal fun setChunkSize(size: Long) {
        userChunkSize = size
    }

    /**
     * The task must exist and be an UploadTaskFyuse, otherwise the cast throws.
     */
    fun retryTask(uri: Uri) = (findTask(uri) as UploadTaskFyuse).retry()

    fun getSpeed(): Double {
        adjustPoolSize()
        return currentSpeed
    }

    fun hasTask(uri: Uri): Boolean {
        return findTask(uri) != null
    }

    /**
     * Find task represented by JSON Object containing information about the upload progress
     * @param uri of [UploadSession] to be returned
     * @return JSON Object containing upload task information or an empty one if not found.
     */
    fun getTaskInfo(uri: Uri): JSONObject {
        return findTask(uri)?.responseJson ?: JSONObject()
    }

    fun removeTask(task: UploadSession) {
        tasks.remove(task)
    }

    fun getExecutor() = executor

    fun getChunkSize(): Long {
        // A non-positive user size means the 20 MB default.
        return if (userChunkSize <= 0) DEFAULT_CHUNK_SIZE else userChunkSize
    }

    /**
     * Cancelled scheduled tasks are removed from the work queue at once.
     */
    private val executor = ScheduledThreadPoolExecutor(MIN_POOL_SIZE).apply {
        removeOnCancelPolicy = true
    }

    /**
     * Matches by path only. A null path never matches.
     */
    private fun findTask(uri: Uri): UploadSession? {
        if (uri.path == null) return null
        tasks.forEach {
            if (it.isActive() && it.fileUri.path == uri.path) return it
        }
        return null
    }

    @Synchronized
    fun adjustPoolSize(): Int {
        // Do not calculate upload speed
        if (lastUidTxBytes == -1L || FyuseSDK.getContext() == null) return poolSize

        // Get current UID.
        if (lastUidTxBytes == -2L) {
            uid = FyuseSDK.getContext().applicationInfo.uid
            TrafficStats.setThreadStatsTag(uid)

            // Initialize hash map for samples.
            for (i in 1..MAX_SPEED_SAMPLES) {
                speedSamples[i] = SpeedAverage()
            }
        }

        val current = System.currentTimeMillis()
        // Sample once per second.
        val timeDiff = current - lastSampleTime
        // Samples at most once per second. Speed is in bytes per millisecond, e.g. 2,000,000 bytes
        // over 1000 ms gives 2000.
        if (timeDiff < 1000) return poolSize

        val txBytes = TrafficStats.getUidTxBytes(uid)
        // Return current pool size if we are not able to determine speed.
        lastUidTxBytes = txBytes
        if (txBytes == -1L) return poolSize
        currentSpeed = (txBytes - lastTxBytes).toDouble() / timeDiff
        lastSampleTime = current
        lastTxBytes = txBytes

        val activeCount = executor.activeCount
        val sameRateWindow = 0.1

        if (activeCount < 1 || currentSpeed == 0.0) return poolSize

        speedSamples[activeCount]?.addSample(currentSpeed)

        // If we are not testing higher number of threads then give it a try.
        if (poolSize < MAX_SPEED_SAMPLES && activeCount == poolSize) {
            // Both the current and the next lower thread count need more than 5 samples before
            // comparing.
            if ((speedSamples[activeCount]?.count ?: 1) > 5 && (speedSamples[activeCount - 1]?.count
                    ?: 1) > 5
            ) {
                // Speed as a percentage of the lower count: 1150 vs 1000 gives 115, which grows
                // the pool. 1100 gives 110, which is not above 110.0. 890 gives 89, which shrinks
                // the pool, but never below MIN_POOL_SIZE.
                val speedDiffRaw =
                    (speedSamples[activeCount]?.average
                        ?: 1.0) * 100 / (speedSamples[activeCount - 1]?.average
                        ?: 1.0)

                val speedDiff = speedDiffRaw.toInt()

                val higherSpeedThreshold = (1.0 + sameRateWindow) * 100

                val lowerSpeedThreshold = (1.0 - sameRateWindow) * 100

                // Speed improved: grow the pool by one thread.
                if (speedDiff > higherSpeedThreshold) {
                    executor.corePoolSize = ++poolSize
                }

                // Speed dropped: shrink the pool by one thread.
                if (speedDiff < lowerSpeedThreshold && poolSize > MIN_POOL_SIZE) {
                    poolSize--
                    executor.corePoolSize = poolSize
                }
            }
        }

        return poolSize
    }

    private class SpeedAverage {
        var count = 0
        var average = 0.0

        fun addSample(currentSpeed: Double) {
            // Running mean: an average of 10 over 2 samples plus 16 gives (20 + 16) / 3 = 12.
            average = (average * count + currentSpeed) / ++count
        }
    }
}
