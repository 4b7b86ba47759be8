/*
 * Lists the kinds of damage that can be recorded, each tied to a label string resource, for use as
 * a Choice whose key is the constant name. parseDamageType maps a stored key back to a constant.
 * Since nameRes is a var on enum singletons, changing it affects every user.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.model

import androidx.annotation.RestrictTo
import androidx.annotation.StringRes

import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
enum class DamageType(@StringRes private var stringResId: Int) : Choice {
    CHIPPED(R.string.fyu_damage_type_chipped),
    DENT(R.string.fyu_damage_type_dent),
    RUST(R.string.fyu_damage_type_rust),
    SCRAPE(R.string.fyu_damage_type_scrape),
    SCRATCH(R.string.fyu_damage_type_scratch),
    CRACKED(R.string.fyu_damage_type_cracked),
    HAIL_DAMAGE(R.string.fyu_damage_type_hail_damage),
    TORN(R.string.fyu_damage_type_torn),
    OVERSPRAY(R.string.fyu_damage_type_overspray),
    PDR(R.string.fyu_damage_type_pdr),
    PRIOR_PAINTWORK(R.string.fyu_damage_type_prior_paintwork),
    BROKEN(R.string.fyu_damage_type_broken),
    CURB_RASH(R.string.fyu_damage_type_curb_rash),
    MISMATCHED(R.string.fyu_damage_type_mismatched),
    OXIDIZED(R.string.fyu_damage_type_oxidized);

    @get:StringRes
    override var nameRes: Int
        get() = stringResId
        set(@StringRes nameRes) {
            stringResId = nameRes
        }

    override val key: String
        get() = name

    companion object {
        // Falls back to SCRATCH for a missing or unknown key
        fun parseDamageType(key: String?): DamageType {
            return try {
                // Matching is exact and case-sensitive: "DENT" gives DENT, while "dent", an empty
                // string or null all end up as SCRATCH, so a bad key cannot be told apart from a
                // real scratch.
                if (key != null) valueOf(key) else SCRATCH
            } catch (e: Exception) {
                SCRATCH
            }
        }
    }
}
