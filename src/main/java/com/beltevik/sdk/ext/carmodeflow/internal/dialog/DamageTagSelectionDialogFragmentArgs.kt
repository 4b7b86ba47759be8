/*
 * Carries a damage tag selection dialog's arguments across navigation by writing them to a Bundle
 * and reading them back. toBundle stores key as a string, and stores map and choice as Parcelable
 * or Serializable, choosing the branch by a runtime check of which interface each model class
 * implements. fromBundle reverses this and checks that the required key and map entries exist and
 * are non-null. Both methods must agree on the entry names "key", "map" and "choice".
 */
package com.beltevik.sdk.ext.carmodeflow.internal.dialog

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.beltevik.sdk.ext.carmodeflow.internal.model.damage.DamageLocation
import com.beltevik.sdk.ext.carmodeflow.internal.model.damage.DamageLocationMap
import java.io.Serializable

internal data class DamageTagSelectionDialogFragmentArgs(
    val key: String,
    val map: DamageLocationMap,
    val choice: DamageLocation? = null,
) : NavArgs {

    fun toBundle() = Bundle().also {
        it.putString("key", key)
        // Parcelable is checked first, so a class implementing both interfaces is stored as
        // Parcelable; a class implementing neither makes toBundle throw.
        if (Parcelable::class.java.isAssignableFrom(DamageLocationMap::class.java)) {
            it.putParcelable("map", map as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(DamageLocationMap::class.java)) {
            it.putSerializable("map", map as Serializable)
        } else {
            throw UnsupportedOperationException("${DamageLocationMap::class.java.name} must implement Parcelable or Serializable or must be an Enum.")
        }

        // choice has no error branch, so if DamageLocation implements neither interface the entry
        // is not written and fromBundle later returns null for it.
        if (Parcelable::class.java.isAssignableFrom(DamageLocation::class.java)) {
            // A null choice is still written under its key, so fromBundle finds the key and the
            // cast yields null.
            it.putParcelable("choice", choice as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(DamageLocation::class.java)) {
            it.putSerializable("choice", choice as Serializable?)
        }
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = DamageTagSelectionDialogFragmentArgs(
            bundle.run {
                // The class loader is set before any read so the bundle can unmarshal this
                // library's Parcelable classes when it was restored from a parcel.
                classLoader = DamageTagSelectionDialogFragmentArgs::class.java.classLoader
                if (!containsKey("key")) {
                    throw IllegalArgumentException("Required argument \"key\" is missing and does not have an android:defaultValue")
                }

                // An entry that is present but null fails here through requireNotNull, which is a
                // separate error from the missing-key check above.
                requireNotNull(bundle.getString("key")) {
                    "Argument \"key\" is marked as non-null but was passed a null value."
                }
            },
            bundle.run {
                if (!containsKey("map")) {
                    throw IllegalArgumentException("Required argument \"map\" is missing and does not have an android:defaultValue")
                }

                if (Parcelable::class.java.isAssignableFrom(DamageLocationMap::class.java) ||
                    Serializable::class.java.isAssignableFrom(DamageLocationMap::class.java)
                ) {
                    // get returns the stored object whichever way toBundle wrote it, so one cast
                    // covers both the Parcelable and the Serializable branch.
                    requireNotNull(get("map") as DamageLocationMap?) {
                        "Argument \"map\" is marked as non-null but was passed a null value."
                    }
                } else {
                    throw UnsupportedOperationException("${DamageLocationMap::class.java.name} must implement Parcelable or Serializable or must be an Enum.")
                }
            },
            if (bundle.containsKey("choice")) {
                if (Parcelable::class.java.isAssignableFrom(DamageLocation::class.java) ||
                    Serializable::class.java.isAssignableFrom(DamageLocation::class.java)
                ) {
                    bundle.get("choice") as DamageLocation?
                } else {
                    throw UnsupportedOperationException("${DamageLocation::class.java.name} must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                null
            },
        )
    }
}
