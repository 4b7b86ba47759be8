/*
 * Defines the damage actions offered as Choice values, each keyed by its enum name and labelled by
 * a string resource that can be swapped at runtime; fromKey turns a stored key back into an
 * action.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.model

import androidx.annotation.RestrictTo
import androidx.annotation.StringRes
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal enum class DamageAction(@StringRes private var nameResId: Int) : Choice {
    ACCEPTABLE(R.string.fyu_damage_action_acceptable),
    REPLACE(R.string.fyu_damage_action_replace),
    REPAIR(R.string.fyu_damage_action_repair);

    override val key: String
        get() = name
    /**
     * Enum constants are single shared instances, so setting nameRes changes this action's label
     * everywhere afterwards.
     */
    override var nameRes: Int
        get() = nameResId
        set(resId) {
            nameResId = resId
        }

    companion object {
        /**
         * Null, unknown or differently cased keys fall back to ACCEPTABLE, so fromKey("repair")
         * returns ACCEPTABLE because valueOf is case-sensitive.
         */
        fun fromKey(key: String?): DamageAction {
            return try {
                DamageAction.valueOf(key ?: "")
            } catch (e: Exception) {
                ACCEPTABLE
            }
        }
    }
}
