/*
 * Keeps serialized session bits in SharedPreferences and uploads them through BinaryUploadTask on
 * a single-thread executor. Only one new batch is in flight at a time, held in pendingBatch.
 * Batches that arrive meanwhile, batches that come during the pause after a failure and batches
 * saved directly are all added to one stored string with a running session count. The listener
 * handles upload outcomes: success clears the pause and wipes or resends the stored data, a retry
 * stores the in-flight batch and pauses sends for about ten seconds, and an error drops the
 * in-flight batch or the stored data.
 */
package com.beltevik.sdk.viewer.internal.analytics

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import com.beltevik.sdk.common.DLog
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@RestrictTo(RestrictTo.Scope.LIBRARY)
class SessionStore(context: Context) {

    private val prefs: SharedPreferences
    /**
     * Number of sessions in the stored bit string, mirrored in prefs under KEY_COUNT.
     */
    private var storedCount: Int = 0
    /**
     * Time of the last upload attempt; ageSeconds measures from it.
     */
    private var lastSendTime: Long = 0
    /**
     * Format version of the stored string; saveBatch discards stored bits whose version differs.
     */
    private var storedVersion: Int = 0
    private val executor: ExecutorService
    private val listener: StoreCallback

    init {
        // A single thread, so serialization tasks, the startup resend and uploads run one at a
        // time in submission order.
        this.executor = Executors.newSingleThreadExecutor()

        //initialize counters
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        storedCount = prefs.getInt(KEY_COUNT, 0)
        if (storedCount > 0) {
            // When data is stored, its saved send time and version are kept, so old data keeps its
            // age and can be recognised as another format.
            lastSendTime = prefs.getLong(KEY_TIME, System.currentTimeMillis())
            storedVersion = prefs.getInt(KEY_VERSION, 8)
        } else {
            // With nothing stored, the age starts at zero and the current version is recorded.
            lastSendTime = System.currentTimeMillis()
            storedVersion = CURRENT_VERSION
            prefs.edit().putInt(KEY_VERSION, storedVersion).apply()
        }

        listener = object : StoreCallback {
            override fun onStart() {
                // Drops the in-flight batch if there is one; otherwise drops the stored data.
                if (pendingBatch != null) {
                    resetPending()
                } else {
                    wipeStore()
                }
            }

            override fun onBatchResult(count: Int, successCount: Int, errCount: Int) {
                // A result with no successes leaves the state unchanged.
                if (successCount > 0) {
                    onSuccess()
                }
            }

            override fun onError(msg: String?) {
                onStart()
            }

            override fun onSuccess() {
                // Sends are not paused after a completed upload.
                lastFailureTime = -1
                // No in-flight batch means the upload was the stored string from resendStored, so
                // the store is cleared. Otherwise the new batch is done and the stored data is
                // sent next.
                if (pendingBatch == null) {
                    wipeStore()
                } else {
                    resetPending()
                    resendStored()
                }
            }

            override fun onRetry() {
                // The unsent batch is kept in the store.
                if (pendingBatch != null) {
                    saveBatch(pendingBatch, pendingSize)
                    resetPending()
                }
                // Starts the pause checked by isRetryDue.
                lastFailureTime = System.currentTimeMillis()
            }
        }

    }

    /**
     * The new batch currently being uploaded, set by addBatch. It is null while no batch is in
     * flight, including while a stored resend runs.
     */
    private var pendingBatch: StringBuilder? = null
    private var pendingSize: Int = 0
    private var lastFailureTime: Long = -1

    private fun resetPending() {
        pendingBatch = null
        pendingSize = 0
    }

    /**
     * True when no failure is recorded, or when more than MAX_AGE_SECONDS whole seconds have
     * passed since it. A failure 10.9 s ago still blocks (10 > 10 is false); one 11 s ago does
     * not.
     */
    private val isRetryDue: Boolean
        get() = lastFailureTime < 0 || (System.currentTimeMillis() - lastFailureTime) / 1000 > MAX_AGE_SECONDS

    /**
     * Returns true when the batch was submitted or stored, and false when its header overflowed.
     * If the encoded bytes are null or empty, nothing is submitted but true is still returned.
     */
    private fun trySend(batch: StringBuilder, size: Int): Boolean {
        if (isRetryDue) {
            try {
                // The header carries CURRENT_VERSION even for stored bits, since saveBatch keeps
                // only current-version data.
                val bytes = encodeBits(wrapWithHeader(batch, size, CURRENT_VERSION))
                if (bytes != null && bytes.isNotEmpty()) {
                    val task = BinaryUploadTask(body = bytes, listener = listener)
                    executor.submit(task)
                    lastSendTime = System.currentTimeMillis()
                    prefs.edit().putLong(KEY_TIME, lastSendTime).apply()
                }
                return true
            } catch (e: OverflowException) {
                if (pendingBatch == null) {
                    wipeStore()
                } else {
                    resetPending()
                    resendStored()
                }
            }

            return false
        } else {
            // During the pause the batch joins the stored data and the pending slot is freed.
            saveBatch(batch, size)
            resetPending()
            return true
        }
    }

    @Synchronized
    private fun wipeStore() {
        storedCount = 0
        prefs.edit().remove(KEY_SESSIONS).apply()
        prefs.edit().remove(KEY_COUNT).apply()
        if (storedVersion != CURRENT_VERSION) {
            storedVersion = CURRENT_VERSION
            prefs.edit().putInt(KEY_VERSION, storedVersion).apply()
        }
    }

    /**
     * Null or empty input is ignored. A batch goes in flight only when the slot is free; otherwise
     * it is stored and sent later by resendStored, after the current upload succeeds.
     */
    @Synchronized
    fun addBatch(str: StringBuilder?, size: Int) {
        if (str != null && str.isNotEmpty()) {
            if (pendingBatch == null) {
                pendingBatch = str
                pendingSize = size
                trySend(str, size)
            } else {
                saveBatch(str, size)
            }
        }
    }

    @Synchronized
    fun saveBatch(stringBuilder: StringBuilder?, batchSize: Int) {
        // Example: with storedCount at 9999, a batch of 50 is accepted and the count becomes
        // 10049; at 10000 or more, new batches are ignored. The stored bits are appended after the
        // new ones, which modifies the caller's builder.
        if (storedCount < MAX_COUNT && stringBuilder != null && stringBuilder.isNotEmpty()) {
            if (CURRENT_VERSION == storedVersion) {
                val batch = prefs.getString(KEY_SESSIONS, null)
                if (batch != null) {
                    stringBuilder.append(batch) //append the stored bits
                }
            } else {//different version
                // Old-format bits are overwritten by the new batch, and the count restarts.
                storedCount = 0
                storedVersion = CURRENT_VERSION
                prefs.edit().putInt(KEY_VERSION, storedVersion).apply()
            }

            prefs.edit().putString(KEY_SESSIONS, stringBuilder.toString()).apply()
            storedCount += batchSize
            prefs.edit().putInt(KEY_COUNT, storedCount).apply()
        }
    }

    fun getExecutor(): ExecutorService {
        return executor
    }

    fun getStoredCount(): Int {
        return storedCount
    }

    fun hasStored(): Boolean {
        return storedCount > 0
    }

    val ageSeconds: Int
        get() = ((System.currentTimeMillis() - lastSendTime) / 1000).toInt()

    fun resendStored() {
        //just send out the current batch and wait for further callbacks
        if (storedCount > 0) {
            // The whole stored string goes as one upload, with storedCount as its session count in
            // the header.
            trySend(StringBuilder(prefs.getString(KEY_SESSIONS, null)), storedCount)
        }
    }

    companion object {
        private const val LOG_ENABLED = false

        private val PREFS_NAME = "VIEWLYTICS_STORE"
        private val KEY_SESSIONS = "SESSIONS"
        private val KEY_COUNT = "COUNT"
        private val KEY_TIME = "TIME"
        private const val KEY_VERSION = "V"
        /**
         * Length in seconds of the send pause after onRetry.
         */
        private val MAX_AGE_SECONDS = 10

        private val MAX_COUNT = 10000

        private val CURRENT_VERSION = 9

        private val TAG: String = "GestAnStore"

        /**
         * The header is the version in 5 bits, two zero bits, then the session count in 16 bits:
         * version 9 with 3 sessions gives 01001 00 0000000000000011. A count above 65535 or a
         * version above 31 throws.
         */
        @Throws(OverflowException::class)
        private fun wrapWithHeader(sb: StringBuilder, size: Int, version: Int): StringBuilder {
            val body = StringBuilder()
            body.append(GestureAnalytics.toPaddedBinary(version, GestureAnalytics.VERSION_BITS))
            body.append("00")
            body.append(GestureAnalytics.toPaddedBinary(size, GestureAnalytics.KEY_BITS))
            body.append(sb)
            return body
        }

        private fun encodeBits(sb: StringBuilder): ByteArray? {
            var bytes: ByteArray? = null
            try {
                // Pads the given builder in place with zeros to a whole number of bytes.
                while (sb.length % 8 != 0) {
                    sb.append('0')
                }
                bytes = ByteArray(sb.length / 8)

                for (i in 0 until sb.length) {
                    if (sb[i] == '1') {
                        // Bits are packed high bit first; each bit is added only once, so the sum
                        // equals setting it, and 10100000 becomes 0xA0. Exceptions are logged, and
                        // whatever was built, possibly null, is returned.
                        bytes[i / 8] = (bytes[i / 8] + (1 shl 7 - i % 8).toByte()).toByte()
                    }
                }
            } catch (e: Exception) {
                DLog.info(TAG, e.message)
            }

            return bytes
        }

        /**
         * Uses the same encoding as an upload, without sending. serializeBatchVersion below lets a
         * test choose the header version.
         */
        @JvmStatic
        @VisibleForTesting
        @Throws(OverflowException::class)
        fun serializeBatch(list: List<GestureRecordingSession>): ByteArray? {
            return encodeBits(wrapWithHeader(GestureAnalytics.serializeSessions(list), list.size, CURRENT_VERSION))
        }

        @JvmStatic
        @VisibleForTesting
        @Throws(OverflowException::class)
        fun serializeBatchVersion(list: List<GestureRecordingSession>, version: Int): ByteArray? {
            return encodeBits(wrapWithHeader(GestureAnalytics.serializeSessions(list), list.size, version))
        }
    }
}
