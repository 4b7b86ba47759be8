/*
 * Registers a fragment-result listener for the action dialog. Delivery is deferred through
 * launchIfViewCreated and a 50 ms delay, and the chosen Choice is pulled out of the result bundle
 * before the callback runs.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import kotlinx.coroutines.delay

/**
 * Pause in milliseconds before each result is forwarded.
 */
private const val DIALOG_DELAY = 50L

fun Fragment.setActionDialogFragmentResultListener(
  requestKey: String,
  listener: ((requestKey: String, buttonClicked: Choice?, bundle: Bundle) -> Unit)
) {
  setFragmentResultListener(requestKey) { rk, bundle ->
    // Wait briefly before passing the result on to the listener
    launchIfViewCreated {
      delay(DIALOG_DELAY)
      // If "RESULT_CHOICE" is missing, the elvis branch passes null. If it holds a Serializable
      // that is not a Choice, the cast gives null and the listener is still called only once,
      // because let returns Unit and not null.
      bundle.getSerializable("RESULT_CHOICE")?.let {
        listener(rk, it as? Choice, bundle)
      } ?: listener(rk, null, bundle)
    }
  }
}
