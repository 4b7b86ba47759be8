/*
 * Contract for objects that handle key-down events, given a key code and a possibly null event.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.util

import android.view.KeyEvent
import androidx.annotation.RestrictTo

/**
 * Receives key down events.
 * */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface KeyDownListener {
    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean?
}
