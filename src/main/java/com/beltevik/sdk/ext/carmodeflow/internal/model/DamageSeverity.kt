/*
 * Lists the damage severity options as Choice values keyed by enum name, each with a replaceable
 * string resource label; fromKey maps a stored key back to an option and falls back to the first
 * one.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.model

import androidx.annotation.RestrictTo
import androidx.annotation.StringRes
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal enum class DamageSeverity(@StringRes private var nameResId: Int) : Choice {
    QUARTER_HALF(R.string.fyu_damage_severity_quarter_half),
    HALF_FULL(R.string.fyu_damage_severity_half_full),
    FULL_TWO(R.string.fyu_damage_severity_full_two),
    TWO_THREE(R.string.fyu_damage_severity_two_three),
    THREE_FOUR(R.string.fyu_damage_severity_three_four),
    FOUR_FIVE(R.string.fyu_damage_severity_four_five),
    FIVE_SIX(R.string.fyu_damage_severity_five_six),
    SIX_SEVEN(R.string.fyu_damage_severity_six_seven),
    SEVEN_EIGHT(R.string.fyu_damage_severity_seven_eight),
    EIGHT_NINE(R.string.fyu_damage_severity_eight_nine),
    NINE_TEN(R.string.fyu_damage_severity_nine_ten),
    TEN_ELEVEN(R.string.fyu_damage_severity_ten_eleven),
    ELEVEN_TWELVE(R.string.fyu_damage_severity_eleven_twelve),
    TWELVE_LARGER(R.string.fyu_damage_severity_twelve_larger),
    /**
     * HIGH, MEDIUM and LOW live in the same enum as the numbered options, so one key space and one
     * fromKey cover both groups.
     */
    HIGH(R.string.fyu_damage_severity_high),
    MEDIUM(R.string.fyu_damage_severity_medium),
    LOW(R.string.fyu_damage_severity_low);

    override val key: String
        get() = name

    /**
     * Writing nameRes updates the single shared enum instance, so the new label applies wherever
     * this severity is read later.
     */
    override var nameRes: Int
        get() = nameResId
        set(resId) {
            nameResId = resId
        }

    companion object {
        /**
         * fromKey("LOW") returns LOW, while fromKey(null) tries valueOf("") and, like any unknown
         * or lower-case key, returns QUARTER_HALF.
         */
        fun fromKey(key: String?): DamageSeverity {
            return try {
                DamageSeverity.valueOf(key ?: "")
            } catch (e: Exception) {
                QUARTER_HALF
            }
        }
    }
}
