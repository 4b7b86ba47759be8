/*
 * Forwards screen events to one replaceable callback on an IO coroutine, so callers do not wait
 * for it.
 */
package com.beltevik.sdk.ext.utils

import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.internal.coroutines.AppCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Used to log screen names
 */
object ScreenLog {
    var listener: ((screenName: String, metaData: Map<String, Any>?) -> Unit)? = null

    fun onScreenEvent(screenName: String, metaData: Map<String, Any>? = null) {
        // The listener is read when the coroutine runs, not when the event is raised; its
        // exceptions are logged here and never reach the caller.
        AppCoroutineScope.launch(Dispatchers.IO) {
            try {
                listener?.invoke(screenName, metaData)
            } catch (e: Exception) {
                DLog.error("ScreenLog", "Failed to deliver screen event", e)
            }
        }
    }
}
