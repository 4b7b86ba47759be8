package com.beltevik.sdk.ext.ui

import androidx.annotation.RestrictTo

/**
 * Insets (padding or margin) a view had before any window insets were applied.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
open class InitialInsets(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
)
