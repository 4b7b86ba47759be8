package com.beltevik.sdk.ext.taggingcapture.ui

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import kotlinx.coroutines.delay

/**
 * Sets a listener to be notified when the [AlertDialogFragment] delivers a result.
 * @param requestKey The key unique to each request.
 * @param onCancel The action to be performed when the dialog is canceled.
 * @param onPositive The action to be performed when the dialog delivers a positive result.
 */
fun Fragment.setAlertDialogFragmentResultListener(
  requestKey: String,
  onCancel: ((String) -> Unit)? = null,
  onPositive: (String) -> Unit
) {
  // Registering again with the same requestKey replaces the earlier listener.
  setFragmentResultListener(requestKey) { rk, bundle ->
    launchIfViewCreated {
      // Callbacks run 50 ms later in the launched coroutine, not at delivery.
      delay(50)
      // A missing result reads as Int.MIN_VALUE. It and any code other than OK or CANCELED run
      // neither callback.
      when (val result = bundle.getInt("result", Int.MIN_VALUE)) {
        Activity.RESULT_OK -> onPositive(rk)
        Activity.RESULT_CANCELED -> onCancel?.invoke(rk)
      }
    }
  }
}

/**
 * Sets a listener to be notified when the [AlertDialogFragment] delivers a result.
 * @param requestKey The key unique to each request.
 * @param listener The action to be performed when the dialog delivers a result.
 */
fun Fragment.setAlertDialogFragmentResultListener(
  requestKey: String,
  listener: (String, Int, Bundle) -> Unit
) {
  setFragmentResultListener(requestKey) { rk, bundle ->
    launchIfViewCreated {
      delay(15)
      // Every code is passed through, including Int.MIN_VALUE when the entry is missing.
      val result = bundle.getInt("result", Int.MIN_VALUE)
      listener(rk, result, bundle)
    }
  }
}
