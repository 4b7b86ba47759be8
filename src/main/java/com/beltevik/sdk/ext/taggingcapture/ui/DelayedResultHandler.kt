package com.beltevik.sdk.ext.taggingcapture.ui

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import kotlinx.coroutines.delay

/**
 * Handles an alert result after a short delay: the positive button calls [BaseTagFragment.d],
 * the negative button passes the request key to the callback.
 */
internal class DelayedResultHandler(
  private val fragment: Fragment,
  private val callback: ((String) -> Unit)?,
  private val baseTagFragment: BaseTagFragment
) : (String, Bundle) -> Unit {

  override fun invoke(key: String, bundle: Bundle) {
    handleResult(key, bundle)
  }

  private fun handleResult(key: String, bundle: Bundle) {
    fragment.launchIfViewCreated {
      val delayMillis = 50L
      delay(delayMillis)
      // A missing result defaults to Int.MIN_VALUE, the same value sent on dismiss, so neither
      // matches a branch.
      when (bundle.getInt(AlertDialogFragment.RESULT_KEY, Int.MIN_VALUE)) {
        DialogInterface.BUTTON_POSITIVE -> {
          baseTagFragment.onTagEdit(baseTagFragment.tagWithData)
        }

        Activity.RESULT_CANCELED -> {
          // The key tells a shared callback which dialog answered; a null callback skips this.
          callback?.invoke(key)
        }
      }
    }
  }
}
