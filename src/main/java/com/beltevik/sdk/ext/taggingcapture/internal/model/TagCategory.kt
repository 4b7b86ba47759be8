/*
 * Defines the three tag categories as shared instances. It resolves a category from a stored key
 * and accepts both the current plural key and an older singular one.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.model

import androidx.annotation.RestrictTo
import androidx.annotation.StringRes
import com.beltevik.sdk.ext.taggingcapture.R
import java.util.Locale
import kotlin.jvm.JvmField

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class TagCategory(
    override var key: String,
    private var legacyKey: String = key,
    @StringRes override var nameRes: Int,
) : Choice {

    companion object {

        @JvmField
        val DAMAGES = TagCategory("damages", "damage", R.string.fyu_tag_category_damage)
        @JvmField
        val FEATURES = TagCategory("features", "feature", R.string.fyu_tag_category_feature)
        /**
         * No legacy key is given, so legacyKey equals "miscellaneous".
         */
        @JvmField
        val MISCELLANEOUS = TagCategory("miscellaneous", nameRes = R.string.fyu_tag_category_miscellaneous)
        @JvmField
        val DEFAULT = DAMAGES
        /**
         * A null or unknown key gives DEFAULT, which is DAMAGES.
         */
        fun forKeyOrDefault(key: String?) = findByKey(key) ?: DEFAULT
        /**
         * Lowercases with the English locale so matching does not change with the device locale.
         * For example, "Damage" becomes "damage" and matches DAMAGES.legacyKey. A null key stays
         * null through let and falls to else.
         */
        fun findByKey(key: String?) = key?.lowercase(Locale.ENGLISH).let {
            when (it) {
                DAMAGES.key, DAMAGES.legacyKey -> DAMAGES
                FEATURES.key, FEATURES.legacyKey -> FEATURES
                MISCELLANEOUS.key -> MISCELLANEOUS
                else -> null
            }
        }
    }
}
