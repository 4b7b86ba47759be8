/*
 * Holds a camera's storage figures as returned by getStorageInfo.
 */
package com.beltevik.sdk.ext.carmodeflow.camera.storage

import androidx.annotation.RestrictTo

/**
 * The image count defaults to -1, and the byte figures default to 0.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
data class StorageInfo(
    var freeSpaceInImages: Int = -1,
    var freeSpaceInBytes: Long = 0L,
    var maxCapacity: Long = 0L,
)
