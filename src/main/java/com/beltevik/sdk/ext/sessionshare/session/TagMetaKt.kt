/*
 * Reads tag metadata: two location keys, with the additional-photo location taking precedence, and
 * a map of custom entries that skips null values and keys in SessionHelper2.reservedKeys.
 */
package com.beltevik.sdk.ext.sessionshare.session

import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData

val TagWithData.additionalPhotoLocation: String?
    get() = metaData.findMetaByKey("addPhotoLocation")?.value

val TagWithData.damageTagLocation: String?
    get() = metaData.findMetaByKey("damageTagLocation")?.value

val TagWithData.tagLocation: String?
    get() = additionalPhotoLocation ?: damageTagLocation

val TagWithData.customMetaDataMap: Map<String, String>
    get() = metaData.mapNotNull { meta ->
        val value = meta.value ?: return@mapNotNull null
        if (meta.key in SessionHelper2.reservedKeys) {
            null
        } else {
            // The prefix is removed, so custom_meta_color becomes color; if two keys end up equal,
            // toMap keeps the later value.
            val key = if (meta.key.startsWith("custom_meta_")) {
                meta.key.replaceFirst("custom_meta_", "")
            } else {
                meta.key
            }
            key to value
        }
    }.toMap()
