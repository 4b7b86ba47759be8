package com.beltevik.sdk.ext.carmodeflow.model

import proguard.KeepLib

/**
 * Configuration object that defines a tag.
 */
@KeepLib
class TagConfig @JvmOverloads constructor(
    id: String,
    title: String,
    description: String,
    category: Category = Category.MISCELLANEOUS,
    required: Boolean = true,
    guide: String? = null,
    metaData: Map<String, String> = emptyMap(),
) : BaseTagConfig(
    id = id,
    title = title,
    description = description,
    category = category.key,
    required = required,
    guide = guide,
    metaData = metaData
)
