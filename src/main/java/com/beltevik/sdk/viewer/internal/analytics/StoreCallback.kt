/*
 * Upload outcome callbacks; SessionStore's implementation moves batches between the in-flight slot
 * and stored prefs.
 */
package com.beltevik.sdk.viewer.internal.analytics

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
interface StoreCallback {
    fun onStart()

    fun onBatchResult(count: Int, successCount: Int, errCount: Int)

    fun onError(msg: String?)

    fun onSuccess()

    fun onRetry()

}
