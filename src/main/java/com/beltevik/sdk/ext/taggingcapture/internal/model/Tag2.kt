/*
 * Defines predefined tags as shared instances, each pairing a lowercase key with a display string
 * resource. listForCategory groups these tags by category. The category match uses equals, and
 * TagCategory does not override it, so only the DAMAGES and FEATURES instances themselves match.
 * Any other category, including MISCELLANEOUS, gets an empty list.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.model

import androidx.annotation.RestrictTo
import androidx.annotation.StringRes
import com.beltevik.sdk.ext.taggingcapture.R
import kotlin.jvm.JvmField

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class Tag2(
    override var key: String,
    @StringRes override var nameRes: Int,
) : Choice {

    companion object {

        @JvmField
        val CHIP = Tag2("chip", R.string.fyu_tag_category_damage_chip)
        @JvmField
        val DENT = Tag2("dent", R.string.fyu_tag_category_damage_dent)
        @JvmField
        val OXIDATION = Tag2("oxidation", R.string.fyu_tag_category_damage_oxidation)
        @JvmField
        val RUN = Tag2("run", R.string.fyu_tag_category_damage_run)
        @JvmField
        val SCRATCH = Tag2("scratch", R.string.fyu_tag_category_damage_scratch)
        @JvmField
        val SPIDER_CRACKING = Tag2("spider_cracking", R.string.fyu_tag_category_damage_spider_cracking)


        @JvmField
        val CRACKED = Tag2("cracked", R.string.fyu_tag_category_damage_cracked)
        @JvmField
        val FADED = Tag2("faded", R.string.fyu_tag_category_damage_faded)
        @JvmField
        val PEELING = Tag2("peeling", R.string.fyu_tag_category_damage_peeling)
        @JvmField
        val CURB_RASH = Tag2("curb_rash", R.string.fyu_tag_category_damage_curb_rash)

        @JvmField
        val AFTERMARKET = Tag2("aftermarket", R.string.fyu_tag_category_feature_aftermarket)
        @JvmField
        val PREMIUM = Tag2("premium", R.string.fyu_tag_category_feature_premium)
        @JvmField
        val NAVIGATION = Tag2("navigation", R.string.fyu_tag_category_feature_navigation)
        @JvmField
        val PERFORMANCE = Tag2("performance", R.string.fyu_tag_category_feature_performance)
        @JvmField
        val TOW_PACKAGE = Tag2("tow_package", R.string.fyu_tag_category_feature_tow_package)

        /**
         * Returns a new list in a fixed order each call. For example, DAMAGES gives six tags from
         * CHIP to SPIDER_CRACKING, and FEATURES gives five tags from AFTERMARKET to TOW_PACKAGE.
         */
        fun listForCategory(key: TagCategory) = when (key) {
            TagCategory.DAMAGES -> listOf(
                CHIP,
                DENT,
                OXIDATION,
                RUN,
                SCRATCH,
                SPIDER_CRACKING,
            )
            TagCategory.FEATURES -> listOf(
                AFTERMARKET,
                PREMIUM,
                NAVIGATION,
                PERFORMANCE,
                TOW_PACKAGE
            )
            else -> listOf()
        }

    }
}
