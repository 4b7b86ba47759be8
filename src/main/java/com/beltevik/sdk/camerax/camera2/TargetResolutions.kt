/*
 * Looks up target resolution maps for each use case.
 */
package com.beltevik.sdk.camerax.camera2

import android.util.Size

import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.UseCase

/**
 * Returns the resolution map for key, and throws RuntimeException if there is no entry for it.
 */
private fun Map<UseCase, Map<ImageResolution, Size>>.targetResolutionsFor(key: UseCase): Map<ImageResolution, Size>
{
    return get(key) ?: run {
        throw RuntimeException("It is guaranteed that the targetResolution map contains entrees for each usecase")
    }
}
