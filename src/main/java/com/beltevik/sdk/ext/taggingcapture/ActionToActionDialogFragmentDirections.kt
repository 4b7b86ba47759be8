/*
 * Builds the navigation request that opens the action dialog, packing its six values into a Bundle
 * under fixed string keys. Callers only get an instance through the companion factory, which
 * returns it typed as NavDirections. The navigation component then reads getActionId for the
 * destination and getArguments for the values, so these key strings must match what the dialog
 * reads back.
 */
package com.beltevik.sdk.ext.taggingcapture

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice
import java.io.Serializable

class ActionToActionDialogFragmentDirections private constructor() {
  private data class ActionToActionDialogFragment(
    val key: String,
    val items: Serializable? = null,
    val action: Choice? = null,
    val actionColor: Int = 0,
    val title: Int = 0,
    val disabled: Serializable? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_to_action_dialog_fragment

    @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("key", this.key)
        // Serializable does not extend Parcelable, so this test is false and items, like disabled
        // further down, is stored through putSerializable.
        if (Parcelable::class.java.isAssignableFrom(Serializable::class.java)) {
          result.putParcelable("items", this.items as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Serializable::class.java)) {
          result.putSerializable("items", this.items)
        }
        // Here the branch depends on Choice: if it implements neither Parcelable nor Serializable,
        // no action entry is written at all.
        if (Parcelable::class.java.isAssignableFrom(Choice::class.java)) {
          result.putParcelable("action", this.action as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Choice::class.java)) {
          result.putSerializable("action", this.action)
        }
        result.putInt("actionColor", this.actionColor)
        result.putInt("title", this.title)
        if (Parcelable::class.java.isAssignableFrom(Serializable::class.java)) {
          result.putParcelable("disabled", this.disabled as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Serializable::class.java)) {
          result.putSerializable("disabled", this.disabled)
        }
        return result
      }
  }

  public companion object {
    public fun actionToActionDialogFragment(
      key: String,
      items: Serializable? = null,
      action: Choice? = null,
      actionColor: Int = 0,
      title: Int = 0,
      disabled: Serializable? = null
    ): NavDirections = ActionToActionDialogFragment(key, items, action, actionColor, title,
        disabled)
  }
}
