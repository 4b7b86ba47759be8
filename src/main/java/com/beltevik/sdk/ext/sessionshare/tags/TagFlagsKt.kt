package com.beltevik.sdk.ext.sessionshare.tags

import androidx.annotation.DrawableRes
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData

/**
 * Helpers for reading tag properties and boolean flags out of [TagWithData].
 */
val TagWithData.categoryKey: String? get() = tag.category

/**
 * When keys repeat, the first entry wins.
 */
val TagWithData.fileKeyValue: String? get() = metaData.firstOrNull { it.key == "fileKey" }?.value

/**
 * An absent entry or any value other than "true" (case-insensitive) gives false.
 */
fun TagWithData.isFlippableGuide(): Boolean =
    metaData.firstOrNull { it.key == "flippableGuide" }?.value.toBoolean() == true

val TagWithData.tagDescription: String? get() = tag.description

/**
 * Drawable of the known static photo whose key matches this tag's name,
 * or -1 if there is none.
 */
@get:DrawableRes
val TagWithData.guideDrawable: Int
    get() = StaticPhotoRegistry.knownPhotos.firstOrNull { it.key == tagName }?.guideDrawable ?: -1

/**
 * Throws RuntimeException when tag.name is null. Unlike the other helpers here, it does not return
 * null.
 */
val TagWithData.tagName: String get() = tag.name ?: throw RuntimeException("The tag is guaranteed to be non null")

/**
 * `true` only when the `skipable` meta entry is present and explicitly false.
 */
fun TagWithData.isNotSkipable(): Boolean =
    metaData.firstOrNull { it.key == "skipable" }?.value?.toBoolean() == false

/**
 * Returns the raw `skipable` value:
 *
 * - `null` — the meta entry is absent, so the flag is unset.
 * - `false` — the entry is present and the tag is not skipable.
 * - `true` — the entry is present and the tag is skipable.
 */
fun TagWithData.skipableValue(): Boolean? =
    metaData.firstOrNull { it.key == "skipable" }?.value?.toBoolean()

/**
 * `true` when the `twoDFlowOnly` meta entry is present and true.
 */
fun TagWithData.isTwoDFlowOnly(): Boolean =
    metaData.firstOrNull { it.key == "twoDFlowOnly" }?.value?.toBoolean() == true
