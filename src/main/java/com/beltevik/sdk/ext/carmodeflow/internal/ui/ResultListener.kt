/*
 * Handles a fragment result by reading its "result" int after a 50 ms delay inside
 * launchIfViewCreated. On RESULT_OK it refreshes the host view model's session on Dispatchers.IO,
 * deletes the session folder, and then finishes with result code 6 on the main thread. On
 * RESULT_CANCELED it passes the result key to onSelected, if that listener was given.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.beltevik.sdk.ext.carmodeflow.damagetags.finishWithResultCode
import com.beltevik.sdk.ext.sessionshare.session.deleteSessionFolder
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class ResultListener(
    private val fragment: Fragment,
    private val onSelected: ((String) -> Unit)?,
    private val host: PreviewFragment,
) : (String, Bundle) -> Unit {
    override fun invoke(key: String, bundle: Bundle) {
        fragment.launchIfViewCreated {
            delay(50)

            // The Int.MIN_VALUE default equals neither RESULT_OK (-1) nor RESULT_CANCELED (0), so
            // a missing value leads to no action.
            val request = bundle.getInt("result", Int.MIN_VALUE)

            if (request == Activity.RESULT_OK) {
                host.launchIfViewCreated(Dispatchers.IO) {
                    val session = host.viewmodel().refresh()
                    session.deleteSessionFolder().also {
                        withContext(Dispatchers.Main) {
                            host.finishWithResultCode(host.viewmodel(), 6)
                        }
                    }
                }
            } else if (request == Activity.RESULT_CANCELED) {
                onSelected?.invoke(key)
            }
        }
    }
}
