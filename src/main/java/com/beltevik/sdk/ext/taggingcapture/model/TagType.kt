/*
 * Defines the fixed set of tag types a user can pick, each pairing a string key with a name and a
 * description string resource. find maps a stored key back to one of the shared companion
 * instances. enabled builds the list of types a user can pick, in a fixed order, and asks
 * AuthManager on each read which "tags" features are disabled. The type implements Choice, so the
 * same instances can be shown in a choice list, and it is Serializable so it can travel in a
 * Bundle.
 */
package com.beltevik.sdk.ext.taggingcapture.model

import androidx.annotation.StringRes
import com.beltevik.sdk.common.internal.AuthManager
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice
import java.io.Serializable
import proguard.KeepLib

/**
 * As a data class, two instances are equal when key, nameRes and description all match, so list
 * lookups such as contains compare by value rather than by identity.
 */
data class TagType(override var key: String,
                   @StringRes override var nameRes: Int,
                   @StringRes var description: Int) : Choice, Serializable {

    @KeepLib
    companion object {

        @JvmField
        @KeepLib
        val FYUSE = TagType("fyuse", R.string.fyu_select_tag_type_fyuse, R.string.fyu_select_tag_type_fyuse_description)

        @JvmField
        @KeepLib
        val PHOTO = TagType("photo", R.string.fyu_select_tag_type_photo, R.string.fyu_select_tag_type_photo_description)

        @JvmField
        @KeepLib
        val AUDIO = TagType("audio", R.string.fyu_select_tag_type_audio, R.string.fyu_select_tag_type_audio_description)

        @JvmField
        @KeepLib
        val VIDEO = TagType("video", R.string.fyu_select_tag_type_video, R.string.fyu_select_tag_type_video_description)

        @JvmField
        @KeepLib
        val PHOTO_LIBRARY = TagType("photo_library", R.string.fyu_select_tag_type_photo_library, R.string.fyu_select_tag_type_photo_library_description)

        @JvmField
        val LINK_FYUSE_ID = TagType("link_fyuse_id", R.string.fyu_select_tag_type_link_fyuse, R.string.fyu_select_tag_type_link_fyuse_description)

        @JvmField
        val LINK = TagType("link", R.string.fyu_select_tag_type_link_url, R.string.fyu_select_tag_type_link_url_description)

        /**
         * Matches the key against each constant's key in turn, and a null or unrecognized key
         * falls back to FYUSE instead of failing: find("audio") gives AUDIO and find("other")
         * gives FYUSE.
         */
        fun find(key: String?): TagType {
            return when(key) {
                FYUSE.key -> FYUSE
                PHOTO.key -> PHOTO
                AUDIO.key -> AUDIO
                VIDEO.key -> VIDEO
                PHOTO_LIBRARY.key -> PHOTO_LIBRARY
                LINK_FYUSE_ID.key -> LINK_FYUSE_ID
                LINK.key -> LINK
                else -> FYUSE
            }
        }

        // Tag types whose feature is not disabled; plain links are always available.
        internal val enabled: List<TagType>
            get() {
                val enabledTagTypes = mutableListOf<TagType>()
                if (!AuthManager.getInstance().isFeatureDisabled("tags", "fyuse")) {
                    enabledTagTypes.add(FYUSE)
                }
                if (!AuthManager.getInstance().isFeatureDisabled("tags", "photo")) {
                    enabledTagTypes.add(PHOTO)
                }
                if (!AuthManager.getInstance().isFeatureDisabled("tags", "audio")) {
                    enabledTagTypes.add(AUDIO)
                }
                if (!AuthManager.getInstance().isFeatureDisabled("tags", "video")) {
                    enabledTagTypes.add(VIDEO)
                }
                // PHOTO_LIBRARY shares the "photo" feature check with PHOTO, so disabling that one
                // feature removes both entries.
                if (!AuthManager.getInstance().isFeatureDisabled("tags", "photo")) {
                    enabledTagTypes.add(PHOTO_LIBRARY)
                }
                // LINK_FYUSE_ID likewise depends on the "fyuse" feature; with every checked
                // feature disabled the list holds only LINK.
                if (!AuthManager.getInstance().isFeatureDisabled("tags", "fyuse")) {
                    enabledTagTypes.add(LINK_FYUSE_ID)
                }
                enabledTagTypes.add(LINK)
                return enabledTagTypes
            }
    }
}
