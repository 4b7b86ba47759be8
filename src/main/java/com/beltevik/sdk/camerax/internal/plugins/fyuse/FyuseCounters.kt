/*
 * Holds process-wide atomic counters, and logStats writes all four to the error log in one line
 * under the "FyuseSDK" tag, followed by device information.
 */
package com.beltevik.sdk.camerax.internal.plugins.fyuse

import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.internal.coroutines.LogConfig

import java.util.concurrent.atomic.AtomicInteger

object FyuseCounters {

    var startAttempts = AtomicInteger()

    var restartAttempts = AtomicInteger()

    var failures = AtomicInteger()

    var validations = AtomicInteger()

    fun logStats() {
        DLog.e("FyuseSDK", "st: $startAttempts, re: $restartAttempts, fa: $failures, va: $validations")

        LogConfig.logDeviceInfo()
    }
}
