/*
 * Converts the selection dialog's key, items and current between a typed object and a Bundle for
 * navigation, with toBundle and fromBundle sharing the entry names "key", "items" and "current".
 */
package com.beltevik.sdk.ext.carmodeflow.internal.dialog

import android.os.Bundle
import androidx.navigation.NavArgs

data class SelectionDialogFragmentArgs(
    val key: String,
    val items: Array<String>? = null,
    val current: String? = null,
) : NavArgs {

    fun toBundle() = Bundle().also {
        it.putString("key", key)
        // Null values are still written, so the entries exist and fromBundle reads them back as
        // null.
        it.putStringArray("items", items)
        it.putString("current", current)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = SelectionDialogFragmentArgs(
            bundle.run {
                classLoader = SelectionDialogFragmentArgs::class.java.classLoader
                if (!containsKey("key")) {
                    throw IllegalArgumentException("Required argument \"key\" is missing and does not have an android:defaultValue")
                }

                // Only key is required: a missing or null key throws IllegalArgumentException,
                // while absent items or current become null.
                requireNotNull(bundle.getString("key")) {
                    "Argument \"key\" is marked as non-null but was passed a null value."
                }
            },
            if (bundle.containsKey("items")) bundle.getStringArray("items") else null,
            if (bundle.containsKey("current")) bundle.getString("current") else null,
        )
    }
}
