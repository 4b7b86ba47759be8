/*
 * Collects per-view gesture sessions, packs each into a compact bit string and hands batches to
 * SessionStore for upload or storage. Callers register a session under a key with putSession and
 * read it with getSession while recording. endSession validates the session and moves it to a
 * pending list. shouldFlush weighs elapsed time and pending count against the server config; flush
 * then copies and clears the list and serializes it on the store's single-thread executor. On
 * first access, if enabled, the object resends stored batches and registers a callback that stores
 * pending sessions when the UI is hidden.
 */
package com.beltevik.sdk.viewer.internal.analytics

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.internal.AnalyticsConfig
import com.beltevik.sdk.common.internal.AuthManager
import com.beltevik.sdk.common.util.NetworkUtils
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

@RestrictTo(RestrictTo.Scope.LIBRARY)
object GestureAnalytics {
    const val DEBUG = false
    private const val VERBOSE = false

    private const val TAG = "GestAn"

    private const val MAX_CLIP_FRAMES = 16

    private const val MAX_FRAMES_OVERRIDE = 32

    const val KEY_BITS = 16

    const val VALUE_BITS = 16

    private const val TYPE_BITS = 4

    const val VERSION_BITS = 5

    private const val TIME_FIELD_BITS = 18

    private const val SCALE_BITS = 13

    private const val SIZE_BITS = 10

    private const val MAX_PENDING_SESSIONS = 10000

    private const val MAX_STORED_SESSIONS = 10000

    /**
     * Sessions that endSession accepted and flush has not yet taken. The list is synchronized, but
     * flush also locks it explicitly so the copy and the clear happen as one step. No entry is
     * null, because isSessionValid rejects null first.
     */
    private var pendingSessions: MutableList<GestureRecordingSession?> = Collections.synchronizedList(ArrayList())

    /**
     * The sessions that are currently active, by key.
     */
    private val sessionsByKey: MutableMap<String, GestureRecordingSession?> = ConcurrentHashMap()

    /**
     * Created lazily by getStore; every store call goes through that getter.
     */
    private var sessionStore: SessionStore? = null

    /**
     * Set only by disable; once true, isEnabled returns false.
     */
    private var stopped: Boolean = false

    /**
     * Encodes a float multiplied by 100 as a 10-bit binary string.
     * Throws a RuntimeException when the value needs more than 10 bits.
     */
    private fun encodeFloatBits(num: Float): StringBuilder {
        // Example: 1.5 becomes 150, binary 10010110 (8 digits), padded to 0010010110. A negative
        // value gives 32 digits from toBinaryString and so throws, as does any product of 1024 or
        // more.
        val float = (100 * num).toInt()
        val sb = StringBuilder()
        sb.append(Integer.toBinaryString(float))
        if (sb.length > 10) {
            throw RuntimeException("overflow $num 10")
        }
        //left pad
        while (sb.length < 10) {
            sb.insert(0, '0')
        }
        return sb
    }

    /**
     * Encodes num as a binary string left-padded to the given number of bits.
     */
    @JvmStatic
    @Throws(OverflowException::class)
    fun toPaddedBinary(num: Int, bits: Int): StringBuilder {
        // Example: toPaddedBinary(5, 5) gives 00101. A negative num yields 32 digits and so throws
        // unless bits is at least 32.
        val sb = StringBuilder(Integer.toBinaryString(num))
        if (sb.length > bits) {
            throw OverflowException("overflow $num $bits")
        }
        //left pad
        while (sb.length < bits) {
            sb.insert(0, '0')
        }
        return sb
    }

    @Throws(OverflowException::class)
    private fun encodeFrameTimestamp(num: Long): StringBuilder {
        // Fixed 18-bit field: timestamps from 0 to 262143 fit, and larger ones throw.
        val sb = StringBuilder(java.lang.Long.toBinaryString(num))
        if (sb.length > TIME_FIELD_BITS) {
            throw OverflowException("overflow $num $TIME_FIELD_BITS")
        }
        //left pad
        while (sb.length < TIME_FIELD_BITS) {
            sb.insert(0, '0')
        }
        return sb
    }

    @Throws(OverflowException::class)
    private fun toPaddedLongBinary(key: Long, bits: Int): StringBuilder {
        val sb = StringBuilder(java.lang.Long.toBinaryString(key))
        if (sb.length > bits) {
            throw OverflowException("overflow $key $bits")
        }
        //left pad
        while (sb.length < bits) {
            sb.insert(0, '0')
        }
        return sb
    }

    /**
     * Emits the UTF-8 bytes of the first 15 characters, 8 bits each. A character outside ASCII
     * takes more than one byte and so more than 8 bits.
     */
    private fun encodeStringBits(str: String): StringBuilder {
        var str = str
        if (str.length > 15) {
            str = str.substring(0, 15)
        }

        val bytes = str.toByteArray(StandardCharsets.UTF_8)
        val sb = StringBuilder()
        for (b in bytes) {
            for (i in 0..7) {
                // The shift by 7 - i walks from bit 7 down to bit 0, so each byte is written high
                // bit first.
                val isSet = (b.toInt() and (1 shl 7 - i)) != 0
                sb.append(if (isSet) 1 else 0)
            }
        }
        return sb
    }

    private fun copyToMutable(list: List<GestureRecordingSession?>): MutableList<GestureRecordingSession?> {
        //returns a mutable copy of the list
        return list.toMutableList()
    }

    /**
     * Runs once, on first access to the object. If analytics is off at that moment, neither the
     * memory callback nor the startup resend is set up.
     */
    init {
        if (isEnabled()) {
            if (FyuseSDK.getContext() is Application) {
                (FyuseSDK.getContext() as Application).registerComponentCallbacks(object : ComponentCallbacks2 {
                    override fun onConfigurationChanged(configuration: Configuration) {}

                    override fun onLowMemory() {
                    }

                    override fun onTrimMemory(i: Int) {
                        // App in background
                        if (i == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                            // flushAll passes false, so the pending sessions are serialized and
                            // saved to SharedPreferences rather than uploaded.
                            flushAll()
                        }
                    }
                })
            }

            // Queued on the store's single-thread executor, so the resend runs off the calling
            // thread and ahead of any batch task submitted later.
            getStore().getExecutor().submit( FlushTask )
        }
    }

    private object FlushTask : Runnable {

        /**
         * Sends out the sessions that were saved to disk
         */
        override fun run() {
            val ins = GestureAnalytics
            // Resends only when something is stored and shouldFlush accepts the stored count, so
            // stored data follows the same time, size and network rules as new sessions.
            if (ins.getStore().hasStored() && ins.shouldFlush(ins.getStore().getStoredCount())) {
                try {
                    ins.getStore().resendStored()
                } catch (e: Exception) {
                    DLog.error(TAG, e.message, e)
                }

            }
        }
    }

    /**
     * @param session a view session to be included in the next analytics batch
     *
     * Automatically trigger a flush if buffer size exceeds a certain limit
     */
    @WorkerThread
    private fun enqueueSession(session: GestureRecordingSession) {
        val config = AuthManager.getInstance().getAnalyticsConfig()
        // The check uses >, so the list can exceed the limit by one: with a max of 3 and 3
        // pending, the session is still added, giving 4.
        if (pendingSessions.size > config.getMaxPendingSessions()) {//less than 0 disables it
            return
        }
        if (!isSessionValid(session)) {
            return
        }
        // Added even when analytics is not allowed; such sessions wait in the list for a later
        // flush.
        pendingSessions.add(session)
        //only flush if tracking is allowed
        if (!AuthManager.getInstance().isAnalyticsAllowed()) {
            return
        }
        // The network state at this moment decides upload (connected) or storage (offline) for the
        // whole copied batch.
        if (shouldFlush(pendingSessions.size)) flush(isTrackingAllowed)
    }


    /**
     * Serializes a copied batch on the store executor. When sendBatch is true the bits go to
     * addBatch for upload; when false they go to saveBatch for storage.
     */
    private class BatchSendTask constructor(
            private val list: List<GestureRecordingSession?>,
            private val sendBatch: Boolean) : Runnable {

        override fun run() {
            try {
                val bits = serializeSessions(list)
                if (sendBatch) {
                    getStore().addBatch(bits, list.size)
                } else {
                    getStore().saveBatch(bits, list.size)
                }
            } catch (e: OverflowException) {
                DLog.error(TAG, e.message, e)
            } catch (e: Exception) {
                DLog.info(TAG, e.message, e)
            }

        }
    }

    @JvmStatic
    fun isMissing(key: String): Boolean {
        // True when no session is registered under the key.
        return sessionsByKey[key] == null
    }

    private fun isSaveModeOn(): Boolean {
        return try {
            // Being on Wi-Fi selects the wifi settings in shouldFlush.
            NetworkUtils.isOnWifi(FyuseSDK.getContext())
        } catch (e: SecurityException) {
            //no perms
            false
        }

    }

    /**
     * Decides whether the pending sessions should be flushed, based on the time since the last send
     * and on the number of sessions.
     */
    private fun shouldFlush(size: Int): Boolean {
        // Seconds since the store's last send, or since the store was created.
        val age = getStore().ageSeconds
        val config: AnalyticsConfig = AuthManager.getInstance().getAnalyticsConfig()
        // Mode 1 flushes on time only, mode 2 on size only, and any other value on either. On
        // Wi-Fi no connectivity check is made; otherwise a connection is required. Example:
        // flushMode 0, flushInterval 60, age 30, size 5 and flush size 5: the time test fails, but
        // 5 >= 5 flushes.
        return if (isSaveModeOn()) {
            (config.wifiFlushMode != 2 && age > config.wifiFlushInterval || config.wifiFlushMode != 1 && size >= config.getWifiFlushSize())
        } else isTrackingAllowed && (config.flushMode != 2 && age > config.flushInterval || config.flushMode != 1 && size >= config.getFlushSize())

    }

    /**
     * Returns the number of binary digits of num: 100 gives 7, 262143 gives 18, anything from
     * 262144 up gives 19, and zero or a negative number gives 0.
     */
    private fun bitWidth(num: Int): Int {
        if (num > 0) {
            when {
                num < 2 -> return 1
                num < 4 -> return 2
                num < 8 -> return 3
                num < 16 -> return 4
                num < 32 -> return 5
                num < 64 -> return 6
                num < 128 -> return 7
                num < 256 -> return 8
                num < 512 -> return 9
                num < 1024 -> return 10
                num < 2048 -> return 11
                num < 4096 -> return 12
                num < 8192 -> return 13
                num < 16384 -> return 14
                num < 32768 -> return 15
                num < 65536 -> return 16
                num < 2 * 65536 -> return 17
                num < 262144 -> return 18
            }
        } else {
            return 0
        }
        //bigger frame count
        return 19
    }

    /**
     * Encodes the length of the string, cut to 15 characters, in 4 bits.
     */
    @Throws(OverflowException::class)
    private fun encodeKey(str: String): StringBuilder {
        var str = str
        if (str.length > 15) {
            str = str.substring(0, 15)
        }
        // After the cut the length is at most 15, which fits 4 bits, so this cannot overflow.
        // Example: "abc" gives 0011.
        return toPaddedBinary(str.length, 4)
    }

    @JvmStatic
    @Throws(OverflowException::class)
    fun serializeSessions(clonedSessionsList: List<GestureRecordingSession?>): StringBuilder {
        val sb = StringBuilder()
        for (s in clonedSessionsList) {
            // Five zero bits followed by three flag bits fill the session's first byte.
            sb.append("00000")
            sb.append(if (s!!.isFullscreen) "1" else "0")
            sb.append(if (s.isDisabled) "1" else "0")
            sb.append(if (s.isLocal) "1" else "0")

            // The start timestamp divided by 1000, written in a 32-bit field.
            sb.append(toPaddedLongBinary(s.startTimestamp / 1000, 32))

            // The local maxIndex holds the bit width of s.maxIndex, not an index. It is written in
            // 5 bits and then sizes firstIndex and every event's frame index. Example: s.maxIndex
            // 100 gives width 7 (00111), and frame 5 is written as 0000101. When s.maxIndex is 0
            // or less the width is 0, and even an index of 0 throws, because its binary form has
            // one digit.
            val maxIndex = bitWidth(s.maxIndex)
            sb.append(toPaddedBinary(maxIndex, VERSION_BITS))
            sb.append(toPaddedBinary(s.lastFrame, 16))
            sb.append(toPaddedBinary(s.firstIndex, maxIndex))

            sb.append(toPaddedBinary(s.tapCount, KEY_BITS))
            sb.append(toPaddedBinary(s.scrollCount, KEY_BITS))
            sb.append(toPaddedBinary(s.scaleCount, KEY_BITS))

            //only remote fyuses carry their id
            if (!s.isLocal) {
                // The id length in 4 bits, followed by the id's bytes. Local sessions write
                // neither, so a reader must check the local flag first.
                sb.append(encodeKey(s.fyuseId!!))

                sb.append(encodeStringBits(s.fyuseId!!))
            }

            sb.append(toPaddedBinary(s.width, KEY_BITS))
            sb.append(toPaddedBinary(s.height, KEY_BITS))


            // Each event writes its frame index in the width above and an 18-bit timestamp. By
            // type, a ScaleEvent then adds x, y and a 10-bit scale, a PointEvent adds x and y, and
            // a SimpleFrameEvent adds nothing.
            for (i in 0 until s.eventCount) {
                val base = s.getEvent(i) as FrameEvent
                sb.append(toPaddedBinary(base.frameIndex, maxIndex))
                sb.append(encodeFrameTimestamp(base.timestamp.toLong()))
                if (base is ScaleEvent) {

                    appendSigned(sb, Math.round(base.pointX))
                    appendSigned(sb, Math.round(base.pointY))

                    sb.append(encodeFloatBits(base.scale))
                } else if (base is PointEvent) {

                    appendSigned(sb, Math.round(base.pointX))
                    appendSigned(sb, Math.round(base.pointY))
                }

            }
        }
        return sb
    }

    /**
     * Writes a sign bit (1 for negative) and then the magnitude padded to at least 12 digits: -5
     * gives 1 followed by 000000000101.
     */
    private fun appendSigned(sb: StringBuilder, x: Int) {
        var x = x
        val signBits = StringBuilder()
        if (x < 0) {
            sb.append(1)
            x = -x
        } else {
            sb.append(0)
        }
        signBits.append(Integer.toBinaryString(x))
        while (signBits.length < 12) {
            signBits.insert(0, '0')
        }
        sb.append(signBits)
    }

    /**
     * Registers or replaces the session under key, except while the pending list is over its
     * limit. The map is a ConcurrentHashMap, which rejects a null value with NullPointerException.
     */
    @JvmStatic
    fun putSession(key: String, session: GestureRecordingSession?) {
        val config = AuthManager.getInstance().getAnalyticsConfig()
        if (pendingSessions.size > config.getMaxPendingSessions()) {
            return
        }
        sessionsByKey[key] = session
    }

    /**
     * True only when the SDK has a context, AuthManager is initialized, analytics is allowed and
     * disable has not been called. An IllegalStateException from these checks counts as disabled.
     */
    @JvmStatic
    fun isEnabled(): Boolean {
        try {
            if (FyuseSDK.getContext() != null && AuthManager.getInstance().isInitialized()) {
                if (!AuthManager.getInstance().isAnalyticsAllowed()) {
                    return false
                }
                return if (stopped) {
                    false
                } else true
            }
        } catch (e: IllegalStateException) {
            return false
        }

        return false
    }

    private fun flush(trackingAllowed: Boolean) {
        // Copying and clearing under the list's lock keeps sessions added afterwards for the next batch.
        val clonedSessionsList = synchronized(pendingSessions) {
            // Nothing is submitted when no session is pending.
            if (pendingSessions.size == 0) return
            val copy = copyToMutable(pendingSessions)
            pendingSessions.clear()
            copy
        }
        // trackingAllowed chooses upload or storage in BatchSendTask; the serialization itself
        // happens on the executor.
        getStore().getExecutor().submit(BatchSendTask(clonedSessionsList, trackingAllowed))
    }

    /**
     * Checks that the session has enough events and that its duration fits in 18 bits.
     */
    @JvmStatic
    @VisibleForTesting
    fun isSessionValid(session: GestureRecordingSession?): Boolean {
        val config = AuthManager.getInstance().getAnalyticsConfig()
        // A null session is invalid, which keeps nulls out of the pending list.
        if (session == null) return false
        if (session.eventCount < config.getMinEventCount()) {
            return false
        }
        // Example: a delta of 300000 has width 19, so the session is dropped. A delta of zero or
        // less is accepted.
        val delta = session.startedAt - session.startTimestamp
        if (delta > 0 && bitWidth(delta.toInt()) > 18) {
            return false
        }
        return true
    }

    private fun getStore(): SessionStore {
        // Built on first use with the SDK context; later calls reuse the same store and therefore
        // the same executor.
        if (sessionStore == null) {
            sessionStore = SessionStore(FyuseSDK.getContext())
        }
        return sessionStore as SessionStore
    }

    @JvmStatic
    @WorkerThread
    fun endSession(key: String) {
        var session: GestureRecordingSession? = null
        // The lookup, the enqueue and the removal all happen under the map's lock, so two
        // endSession calls for one key enqueue the session only once.
        synchronized(sessionsByKey) {
            session = sessionsByKey[key]
            if (session != null) {
                // start() runs before the session is validated and enqueued. release() runs only
                // after the session is queued and removed from the map, so getSession no longer
                // returns it.
                session!!.start()
                enqueueSession(session!!)
                //remove it from the registry
                sessionsByKey.remove(key)
                session!!.release()
            }
        }
    }

    /**
     * Whether the device has a network connection.
     */
    private val isTrackingAllowed: Boolean
        get() {
            // Used both to gate flushing off Wi-Fi and to choose upload over storage; a missing
            // permission reads as offline.
            return try {
                NetworkUtils.isNetworkConnected(FyuseSDK.getContext())
            } catch (e: SecurityException) {
                false
            }

        }

    @JvmStatic
    fun getSession(key: String): GestureRecordingSession? {
        // Returns null while disabled, even if a session is still registered.
        if (!isEnabled()) {
            return null
        }
        return sessionsByKey[key]
    }

    private fun onStartup() {

    }

    private fun onShutdown() {

    }

    @JvmStatic
    fun disable() {
        // Only isEnabled reads this flag. Registered and pending sessions stay as they are, and
        // endSession still queues them.
        stopped = true
    }

    private fun flushAll() {
        flush(false)
    }

}
