package com.beltevik.sdk.ext.carmodeviewer.internal.repository

import androidx.annotation.DrawableRes
import androidx.annotation.RestrictTo
import com.beltevik.sdk.ext.carmodeviewer.data.network.NetworkDataRepository
import com.beltevik.sdk.ext.carmodeviewer.data.network.getIntOrDefault

/**
 * The overlay icon of a tag's object type (its category), or [default] for other types.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@DrawableRes
internal fun getImagePlaceholderOverlay(
    repository: NetworkDataRepository.Companion,
    objectType: String?,
    @DrawableRes default: Int
): Int = repository.CATEGORY_ICONS.getIntOrDefault(objectType, default)
