package com.beltevik.sdk.share.util

import androidx.annotation.RestrictTo

import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Counts activity on an object and lets a thread wait until it becomes idle.
 * A call to [awaitIdle] with `deactivate` set deactivates the object once the
 * wait ends, and no activation is possible until [reset] is called.
 * Calling [release] wakes threads waiting in [awaitIdle] when the count drops
 * to zero.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ActivationGate {
    private var count: Int = 0
    private var active: Boolean = true
    private val lock: ReentrantLock = ReentrantLock()
    private val condition: Condition = lock.newCondition()

    fun awaitIdle(deactivate: Boolean) {
        lock.withLock {
            // With nothing active, this returns at once and stays active even when deactivate is
            // set.
            if (count == 0) return
            try {
                condition.await()
                // Deactivation happens only after a signal ends the wait, not on interruption.
                if (deactivate)
                    active = false
            } catch (e: InterruptedException) {
                e.printStackTrace()
                Thread.currentThread().interrupt()
            }
        }
    }

    @Synchronized
    fun release(): Boolean {
        lock.withLock {
            // While inactive, the count is left alone and false is returned, so callers can tell
            // activity was refused.
            if (active) {
                if (--count == 0) {
                    condition.signalAll()
                }
            }
        }
        return active
    }

    @Synchronized
    fun acquire(): Boolean {
        lock.withLock {
            if (active) {
                if (++count == 0) {
                    condition.signalAll()
                }
            }
        }
        return active
    }

    @Synchronized
    fun reset() {
        lock.withLock {
            active = true
            // Restores the initial state: active, with no counted activity.
            count = 0
        }
    }

}
