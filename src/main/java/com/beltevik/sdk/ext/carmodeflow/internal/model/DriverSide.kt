/*
 * Represents the two driver-side choices, each with a label resource, a short code and a key equal
 * to the enum name. parseDriverSide reads either form back.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.model

import androidx.annotation.RestrictTo
import androidx.annotation.StringRes

import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
enum class DriverSide(@StringRes private var stringResId: Int, val shortKey: String) : Choice {
    LEFT_HAND_DRIVE(R.string.fyu_driver_side_left_hand_drive, "lhd"),
    RIGHT_HAND_DRIVE(R.string.fyu_driver_side_right_hand_drive, "rhd");

    @get:StringRes
    override var nameRes: Int
        get() = stringResId
        set(@StringRes nameRes) {
            stringResId = nameRes
        }

    override val key: String
        get() = name

    companion object {

        // Accepts either the enum name or the short key, defaulting to left-hand drive
        fun parseDriverSide(key: String?): DriverSide {
            // Trace: "RIGHT_HAND_DRIVE" matches through valueOf, while "rhd" makes valueOf throw,
            // so the shortKey search finds it. Null or any unknown text matches neither and falls
            // to LEFT_HAND_DRIVE.
            return (try {
                if (key != null) valueOf(key) else null
            } catch (e: Exception) {
                null
            } ?: values().firstOrNull { it.shortKey == key }) ?: LEFT_HAND_DRIVE
        }

    }
}
