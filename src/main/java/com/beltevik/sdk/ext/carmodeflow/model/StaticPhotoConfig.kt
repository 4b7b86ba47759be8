package com.beltevik.sdk.ext.carmodeflow.model

import androidx.annotation.DrawableRes
import androidx.annotation.RestrictTo
import com.beltevik.sdk.ext.sessionshare.tags.StaticPhotoRegistry
import proguard.KeepLib

@KeepLib
class StaticPhotoConfig @JvmOverloads constructor(
    id: String,
    title: String,
    description: String,
    category: Category = Category.MISCELLANEOUS,
    required: Boolean = true,
    guide: String? = null,
    metaData: Map<String, String> = emptyMap(),
    exteriorFlow: Boolean = false,
) : BaseTagConfig(
    id = id,
    title = title,
    description = description,
    category = category.key,
    required = required,
    guide = guide,
    metaData = metaData,
    exteriorFlow = exteriorFlow
) {

    /**
     * Property used internally by the car mode flow to save the file key
     */
    internal var fileKey: String? = null

    /**
     * Property used internally by the car mode flow to keep track if a photo is flippable.
     */
    internal var flippableGuide: Boolean? = null

    /**
     * Property used internally by the car mode flow to keep track of what tags should be grouped
     * together
     */
    internal var groupKey: String = ""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing exact runtime classes means a subclass instance never equals a
        // StaticPhotoConfig, which keeps equals symmetric.
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as StaticPhotoConfig

        // The internal flow state counts toward equality, so two configs with the same base fields
        // differ once the flow assigns different group or file keys.
        if (groupKey != other.groupKey) return false
        if (fileKey != other.fileKey) return false
        if (flippableGuide != other.flippableGuide) return false

        return true
    }

    /**
     * flippableGuide is left out here, which still keeps equal objects hashing equal. groupKey and
     * fileKey are mutable, so changing them while the config sits in a hash-based collection loses
     * the entry.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + groupKey.hashCode()
        result = 31 * result + (fileKey?.hashCode() ?: 0)
        return result
    }

    /**
     * Returns the drawable resource for the config when available
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    @DrawableRes
    @Deprecated("Exposes legacy guide drawable to SDK")
    fun getGuideDrawable(): Int {
        // Returns -1 when no known photo has a key matching id.
        return StaticPhotoRegistry.knownPhotos
            .firstOrNull { it.key == id }
            ?.guideDrawable ?: -1
    }
}
