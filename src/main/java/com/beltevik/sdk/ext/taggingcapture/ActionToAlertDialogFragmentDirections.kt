/*
 * Builds the navigation request for the alert dialog, writing a key, four Int values and a
 * cancelable flag into a Bundle. The private constructor and private data class leave the
 * companion factory as the only way to get an instance, which is returned as plain NavDirections.
 */
package com.beltevik.sdk.ext.taggingcapture

import android.os.Bundle
import androidx.navigation.NavDirections

class ActionToAlertDialogFragmentDirections private constructor() {
  private data class ActionToAlertDialogFragment(
    val key: String,
    val title: Int = 0,
    val message: Int = 0,
    val positive: Int = 0,
    val negative: Int = 0,
    val cancelable: Boolean = true
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_to_alert_dialog_fragment

    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("key", this.key)
        result.putInt("title", this.title)
        result.putInt("message", this.message)
        result.putInt("positive", this.positive)
        result.putInt("negative", this.negative)
        // Written even at its default, so a receiver always finds cancelable, true unless the
        // caller passed false.
        result.putBoolean("cancelable", this.cancelable)
        return result
      }
  }

  public companion object {
    public fun actionToAlertDialogFragment(
      key: String,
      title: Int = 0,
      message: Int = 0,
      positive: Int = 0,
      negative: Int = 0,
      cancelable: Boolean = true
    ): NavDirections = ActionToAlertDialogFragment(key, title, message, positive, negative,
        cancelable)
  }
}
