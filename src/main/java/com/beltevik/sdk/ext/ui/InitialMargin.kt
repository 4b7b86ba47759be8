package com.beltevik.sdk.ext.ui

import androidx.annotation.RestrictTo

/**
 * Margins based on the initial values of a view.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class InitialMargin(
    left: Int,
    top: Int,
    right: Int,
    bottom: Int
) : InitialInsets(left, top, right, bottom)
