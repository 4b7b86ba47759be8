/*
 * Handles a fragment result by launching a coroutine through launchIfViewCreated that waits 50 ms,
 * reads the "RESULT_CHOICE" entry and passes it to host.showChoice; the result key is ignored.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import kotlinx.coroutines.delay

internal class ChoiceResultListener(
    private val fragment: Fragment,
    private val host: PreviewFragment,
) : (String, Bundle) -> Unit {
    override fun invoke(key: String, bundle: Bundle) {
        fragment.launchIfViewCreated {
            delay(50)

            // A missing entry, or one that is not a Choice, becomes null, and showChoice is still
            // called with that null.
            val choice = bundle.getSerializable("RESULT_CHOICE") as? Choice

            host.showChoice(choice)
        }
    }
}
