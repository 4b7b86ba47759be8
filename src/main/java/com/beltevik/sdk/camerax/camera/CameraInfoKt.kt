@file:JvmName("CameraInfoKt")

package com.beltevik.sdk.camerax.camera

import android.util.Size
import com.beltevik.sdk.common.DLog
import proguard.KeepLib

/**
 * This method will return the size of [resolution] for the [useCase], or falls back to the
 * next lower [ImageResolution] of the same aspect.
 *
 * @return a [Pair] containing the [Size] of the found resolution and the [ImageResolution].
 *      It returns null, if no valid resolution has been found.
 */
@KeepLib
public fun CameraInfo.findClosest(
    resolution: ImageResolution,
    useCase: UseCase
): Pair<Size, ImageResolution>? {
    // An exact hit returns immediately through a non-local return from the lambda.
    return targetResolutions.retrieve(useCase)[resolution]?.let {
        return Pair(it, resolution)
    } ?: run {
        // The search walks ordinals down from the requested one and skips other aspects. For
        // example, a missing TARGET_1920x1440 tries TARGET_1440x1080, then TARGET_960x720, then
        // TARGET_854x640.
        resolution.ordinal.downTo(0).forEach { resolutionTarget ->
            val fallback = ImageResolution.values()[resolutionTarget]
            if (fallback.hasAspect(resolution.aspect)) {
                targetResolutions.retrieve(useCase)[fallback]?.let {
                    DLog.debug(
                        "CameraInfo",
                        "Original resolution ${resolution.name} not possible, " +
                            "fallback to ${fallback.name}"
                    )
                    return Pair(it, fallback)
                }
            }
        }
        // The result is null only when no resolution of the same aspect at or below the request
        // has a size.
        null
    }
}

@KeepLib
public fun Map<UseCase, Map<ImageResolution, Size>>.retrieve(
    key: UseCase
): Map<ImageResolution, Size> {
    // A missing use case throws instead of returning null, so findClosest propagates this
    // exception.
    return this[key]
        ?: throw RuntimeException(
            "It is guaranteed that the targetResolution map contains " +
                    "entrees for each usecase"
        )
}
