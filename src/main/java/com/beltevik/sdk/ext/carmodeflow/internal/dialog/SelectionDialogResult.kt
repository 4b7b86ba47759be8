/*
 * Registers a fragment result listener for the given request key that, inside launchIfViewCreated,
 * waits 50 ms, reads an optional integer "result" from the bundle and passes the key, that value
 * and the whole bundle to the caller's listener.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.dialog

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import kotlinx.coroutines.delay

fun Fragment.setSelectionDialogFragmentResultListener(
    requestKey: String,
    listener: (String, Int?, Bundle) -> Unit
) {
    setFragmentResultListener(requestKey) { rk, bundle ->
        launchIfViewCreated {
            // Short delay before the result is passed on
            delay(50)
            val result = bundle.getInt("result", Int.MIN_VALUE)
            // A missing entry and a stored Int.MIN_VALUE both reach the listener as null.
            listener.invoke(rk, if (result != Int.MIN_VALUE) result else null, bundle)
        }
    }
}
