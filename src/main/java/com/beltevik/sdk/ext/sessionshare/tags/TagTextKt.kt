package com.beltevik.sdk.ext.sessionshare.tags

import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData

/**
 * Text-extraction helpers for [TagWithData.metaData]. Every read here is
 * a single linear scan over `metaData`.
 */
val TagWithData.readGuideUrl: String? get() = metaData.firstOrNull { it.key == "guideUrl" }?.value

val TagWithData.readDescription: String? get() = metaData.firstOrNull { it.key == "description" }?.value

val TagWithData.readTitle: String? get() = metaData.firstOrNull { it.key == "title" }?.value

/**
 * Returns all meta data entries with the `custom_meta_` prefix, stripped of
 * the prefix.
 */
val TagWithData.customMetaMap: Map<String, String>
    get() = metaData
        .mapNotNull {
            // The prefix match is case-sensitive.
            if (it.key.startsWith("custom_meta_")) {
                // For example, "custom_meta_color" becomes "color". A null value becomes "", and
                // on duplicate stripped keys the last one wins.
                it.key.replaceFirst("custom_meta_", "") to (it.value ?: "")
            } else null
        }
        .toMap()
