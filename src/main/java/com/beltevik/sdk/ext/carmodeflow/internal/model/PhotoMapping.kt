/*
 * Converts static photo definitions into StaticPhotoConfig and turns configs into TagWithData
 * records with string key-value metadata. Custom metadata keys get a custom_meta_ prefix, which
 * keeps them apart from the fixed keys such as title or fileKey.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.model

import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.ext.carmodeflow.model.BaseTagConfig
import com.beltevik.sdk.ext.carmodeflow.model.Category
import com.beltevik.sdk.ext.carmodeflow.model.StaticPhoto
import com.beltevik.sdk.ext.carmodeflow.model.StaticPhotoConfig
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagMeta
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData

fun StaticPhoto.toStaticPhotoConfig(): StaticPhotoConfig {
    // The title resource is resolved through FyuseSDK's context and description is left empty;
    // required is the inverse of skipable, and exteriorFlow copies twoDFlowOnly.
    return StaticPhotoConfig(
        this.key,
        FyuseSDK.getContext().getString(title),
        "",
        category = Category.findByKey(categoryKey),
        required = !skipable,
        exteriorFlow = twoDFlowOnly,
    ).also {
        it.groupKey = this.group
        it.fileKey = this.fileKey
        it.flippableGuide = flippableGuide
    }
}

fun StaticPhotoConfig.toTagWithData(
    created: Long = System.currentTimeMillis(),
): TagWithData {
    val meta = metaData.map { TagMeta(key = "custom_meta_${it.key}", value = it.value) }.toMutableList()
    // Only an explicit true adds this entry; in every other case no flippableGuide key is written.
    if (flippableGuide == true) {
        meta.add(TagMeta(key = "flippableGuide", value = flippableGuide.toString()))
    }
    // Fixed entries come first and custom ones follow, and the tag description carries groupKey;
    // for example, required=true is written as skipable "false", under the StaticPhoto name.
    return TagWithData(
        tag = Tag(
            name = id,
            description = groupKey,
            category = category,
            created = created
        ),
        metaData = mutableListOf(
            TagMeta(key = "title", value = title),
            TagMeta(key = "description", value = description),
            TagMeta(key = "guideUrl", value = guide),
            TagMeta(key = "fileKey", value = fileKey),
            TagMeta(key = "skipable", value = (!required).toString()),
            TagMeta(key = "twoDFlowOnly", value = exteriorFlow.toString()),
        ).apply { addAll(meta) }
    )
}

/**
 * Unlike toTagWithData, the tag description is the title, and no fileKey, twoDFlowOnly or
 * flippableGuide entries are written.
 */
fun BaseTagConfig.toTagWithDataFromPhoto(
    created: Long = System.currentTimeMillis(),
): TagWithData {
    val meta = metaData.map { TagMeta(key = "custom_meta_${it.key}", value = it.value) }
    return TagWithData(
        tag = Tag(
            name = id,
            description = title,
            category = category,
            created = created
        ),
        metaData = listOf(
            TagMeta(key = "title", value = title),
            TagMeta(key = "description", value = description),
            TagMeta(key = "guideUrl", value = guide),
            TagMeta(key = "skipable", value = (!required).toString())
        ) + meta
    )
}
