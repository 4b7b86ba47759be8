/*
 * Supplies fixed, ordered arrays of Sections for three screen layouts: the full list, that list
 * without DAMAGE_PHOTOS, and a short damage-tag list.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.model

import androidx.annotation.RestrictTo

object SectionLists {
    @JvmStatic
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun getFullSections(): Array<Sections> {
        // Each call builds a new array, so a caller that reorders or edits its copy does not
        // affect other callers.
        return arrayOf(
            Sections.MAIN_FYUSE,
            Sections.CAR_INFO,
            Sections.STATIC_PHOTOS,
            Sections.DAMAGE_PHOTOS,
            Sections.EXTERIOR_TAGS,
            Sections.ADDITIONAL_PHOTOS,
            Sections.INTERIOR_SECTION,
            Sections.INTERIOR_TAGS,
        )
    }

    @JvmStatic
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun getSectionsWithoutDamagePhotos(): Array<Sections> {
        return arrayOf(
            Sections.MAIN_FYUSE,
            Sections.CAR_INFO,
            Sections.STATIC_PHOTOS,
            Sections.EXTERIOR_TAGS,
            Sections.ADDITIONAL_PHOTOS,
            Sections.INTERIOR_SECTION,
            Sections.INTERIOR_TAGS,
        )
    }

    @JvmStatic
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun getDamageTagSections(): Array<Sections> {
        // Unlike the other two lists, this one puts DAMAGE_TAGS before STATIC_PHOTOS and leaves
        // out CAR_INFO and all interior sections.
        return arrayOf(
            Sections.MAIN_FYUSE,
            Sections.DAMAGE_TAGS,
            Sections.STATIC_PHOTOS,
        )
    }
}
