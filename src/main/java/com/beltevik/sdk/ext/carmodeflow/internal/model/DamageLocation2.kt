/*
 * Lists the vehicle parts where damage can be recorded, each tied to a label string resource, for
 * use as a Choice. The key is the constant's own name, and parseDamageLocation turns a stored key
 * back into a constant. nameRes is a var on enum singletons, so reassigning it relabels that part
 * everywhere in the process.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.model

import androidx.annotation.RestrictTo
import androidx.annotation.StringRes

import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
enum class DamageLocation2(@StringRes private var stringResId: Int) : Choice {
    /**
     * NA is the fallback that parseDamageLocation returns for anything it cannot match.
     */
    NA(R.string.fyu_damage_location_n_a),
    B_BUMPER(R.string.fyu_damage_location_back_bumper),
    F_BUMPER(R.string.fyu_damage_location_front_bumper),
    GRILLE(R.string.fyu_damage_location_grille),
    TRUNK(R.string.fyu_damage_location_trunk),
    HOOD(R.string.fyu_damage_location_hood),
    ROOF(R.string.fyu_damage_location_roof),
    WINDSHIELD(R.string.fyu_damage_location_windshield),
    REAR_GLASS(R.string.fyu_damage_location_back_windshield),
    L_F_DOOR_GLASS(R.string.fyu_damage_location_left_front_door_window),
    R_F_DOOR_GLASS(R.string.fyu_damage_location_right_front_door_window),
    L_B_DOOR_GLASS(R.string.fyu_damage_location_left_back_door_window),
    R_B_DOOR_GLASS(R.string.fyu_damage_location_right_back_door_window),
    L_F_DOOR(R.string.fyu_damage_location_left_front_door),
    R_F_DOOR(R.string.fyu_damage_location_right_front_door),
    L_B_DOOR(R.string.fyu_damage_location_left_back_door),
    R_B_DOOR(R.string.fyu_damage_location_right_back_door),
    L_HEADLIGHT(R.string.fyu_damage_location_left_headlight),
    R_HEADLIGHT(R.string.fyu_damage_location_right_headlight),
    L_TAILLIGHT(R.string.fyu_damage_location_left_tail_light),
    R_TAILLIGHT(R.string.fyu_damage_location_right_tail_light),
    L_F_WHEEL(R.string.fyu_damage_location_left_front_wheel),
    R_F_WHEEL(R.string.fyu_damage_location_right_front_wheel),
    L_B_WHEEL(R.string.fyu_damage_location_left_back_wheel),
    R_B_WHEEL(R.string.fyu_damage_location_right_back_wheel),
    L_ROCKER(R.string.fyu_damage_location_left_rocker_molding_panel),
    R_ROCKER(R.string.fyu_damage_location_right_rocker_molding_panel),
    L_MIRROR(R.string.fyu_damage_location_left_side_view_mirror),
    R_MIRROR(R.string.fyu_damage_location_right_side_view_mirror),
    L_FENDER(R.string.fyu_damage_location_left_fender),
    R_FENDER(R.string.fyu_damage_location_right_fender),
    L_QUARTER_PANEL(R.string.fyu_damage_location_left_quarter_panel),
    R_QUARTER_PANEL(R.string.fyu_damage_location_right_quarter_panel),
    L_QUARTER_GLASS(R.string.fyu_damage_location_left_quarter_panel_window),
    R_QUARTER_GLASS(R.string.fyu_damage_location_right_quarter_panel_window);

    @get:StringRes
    override var nameRes: Int
        get() = stringResId
        set(@StringRes nameRes) {
            stringResId = nameRes
        }

    /**
     * Keys are the constant names, so renaming or removing a constant stops stored keys with the
     * old name from parsing, and they silently become NA.
     */
    override val key: String
        get() = name

    companion object {
        // Falls back to NA for a missing or unknown key
        fun parseDamageLocation(key: String?): DamageLocation2 {
            return try {
                // valueOf needs an exact, case-sensitive name: "HOOD" gives HOOD, but "hood" or
                // "DOOR" throws IllegalArgumentException, which is caught below and yields NA, as
                // null does.
                if (key != null) valueOf(key) else NA
            } catch (e: Exception) {
                NA
            }
        }
    }
}
