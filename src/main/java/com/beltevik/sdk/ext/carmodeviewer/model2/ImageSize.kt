/*
 * Lists the two image size options, visible only within the library group.
 */
package com.beltevik.sdk.ext.carmodeviewer.model2

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
enum class ImageSize {
    IMAGE_SIZE_2048x1024,
    IMAGE_SIZE_5376x2688
}
