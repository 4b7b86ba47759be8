/*
 * Turns the action dialog's navigation arguments into a Bundle and back. toBundle writes each
 * field under its own name, and fromBundle reads the same names, so the two must keep the same
 * keys. Only "key" is required. Any other key that is absent comes back as null or 0, the same
 * defaults the constructor uses.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice
import java.io.Serializable

/**
 * Every property except key has a default, so callers that build it directly can leave out what
 * the dialog does not need.
 */
data class ActionDialogFragmentArgs(
  val key: String,
  val items: Serializable? = null,
  val action: Choice? = null,
  val actionColor: Int = 0,
  val title: Int = 0,
  val disabled: Serializable? = null
) : NavArgs {
    /**
     * Writes fields under the same keys fromBundle reads; a round trip returns an equal object as
     * long as the values survive Bundle storage.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("key", this.key)
        // Serializable is not a subtype of Parcelable, so this branch is skipped and items goes
        // through putSerializable below.
        if (Parcelable::class.java.isAssignableFrom(Serializable::class.java)) {
            result.putParcelable("items", this.items as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Serializable::class.java)) {
            result.putSerializable("items", this.items as Serializable?)
        }
        // Which branch runs depends on whether Choice implements Parcelable or Serializable. If it
        // implements neither, nothing is written under "action", and fromBundle then returns null
        // for it.
        if (Parcelable::class.java.isAssignableFrom(Choice::class.java)) {
            result.putParcelable("action", this.action as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Choice::class.java)) {
            result.putSerializable("action", this.action as Serializable?)
        }
        // Both ints are always written, including the 0 defaults.
        result.putInt("actionColor", this.actionColor)
        result.putInt("title", this.title)
        // Same type check as for items: disabled is stored with putSerializable.
        if (Parcelable::class.java.isAssignableFrom(Serializable::class.java)) {
            result.putParcelable("disabled", this.disabled as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Serializable::class.java)) {
            result.putSerializable("disabled", this.disabled as Serializable?)
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ActionDialogFragmentArgs {
            var items: Serializable?
            var action: Choice?
            var actionColor: Int
            var title: Int
            var disabled: Serializable?
            bundle.classLoader = ActionDialogFragmentArgs::class.java.classLoader
            if (bundle.containsKey("key")) {
                // A key that is present but holds null is rejected too, since the property is
                // non-null.
                val key: String = bundle.getString("key")
                    ?: throw IllegalArgumentException("Argument \"key\" is marked as non-null but was passed a null value.")
                if (bundle.containsKey("items")) {
                    if (Parcelable::class.java.isAssignableFrom(Serializable::class.java) ||
                        Serializable::class.java.isAssignableFrom(Serializable::class.java)
                    ) {
                        // An unchecked get followed by a cast. A value stored under "items" that
                        // is not Serializable fails here with ClassCastException.
                        items = bundle.get("items") as Serializable?
                    } else {
                        throw UnsupportedOperationException(
                            Serializable::class.java.name +
                                " must implement Parcelable or Serializable or must be an" +
                                " Enum."
                        )
                    }
                } else {
                    items = null
                }
                if (bundle.containsKey("action")) {
                    if (Parcelable::class.java.isAssignableFrom(Choice::class.java) ||
                        Serializable::class.java.isAssignableFrom(Choice::class.java)
                    ) {
                        // Fails with ClassCastException if something other than a Choice was
                        // stored under "action".
                        action = bundle.get("action") as Choice?
                    } else {
                        throw UnsupportedOperationException(
                            Choice::class.java.name +
                                " must implement Parcelable or Serializable or must be an" +
                                " Enum."
                        )
                    }
                } else {
                    action = null
                }
                // Uses containsKey so that an absent int falls back to 0 explicitly, matching the
                // constructor default.
                actionColor = if (bundle.containsKey("actionColor")) bundle.getInt("actionColor") else 0
                title = if (bundle.containsKey("title")) bundle.getInt("title") else 0
                if (bundle.containsKey("disabled")) {
                    if (Parcelable::class.java.isAssignableFrom(Serializable::class.java) ||
                        Serializable::class.java.isAssignableFrom(Serializable::class.java)
                    ) {
                        disabled = bundle.get("disabled") as Serializable?
                    } else {
                        throw UnsupportedOperationException(
                            Serializable::class.java.name +
                                " must implement Parcelable or Serializable or must be an" +
                                " Enum."
                        )
                    }
                } else {
                    disabled = null
                }
                return ActionDialogFragmentArgs(key, items, action, actionColor, title, disabled)
            }
            // Reached only when "key" is absent. The key check wraps every other read, so no
            // partial object is ever built.
            throw IllegalArgumentException("Required argument \"key\" is missing and does not have an android:defaultValue")
        }
    }
}
