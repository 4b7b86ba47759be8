package com.beltevik.sdk.viewer.internal.request

import androidx.annotation.RestrictTo
import com.beltevik.sdk.viewer.Quality

/** How a fyuse is requested: at full (high) resolution or not, at which quality, with its tags or not. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
data class RequestOptions(
    val full: Boolean = false,
    val quality: Quality = Quality.MEDIUM_RES,
    val loadTags: Boolean = false,
)
