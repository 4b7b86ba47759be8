/*
 * Lists three inertia levels, visible only within this library.
 */
package com.beltevik.sdk.ext.carmodeviewer.model2

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
enum class Inertia {
    INERTIA_0,
    INERTIA_50,
    INERTIA_100
}
