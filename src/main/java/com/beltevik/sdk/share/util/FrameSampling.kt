/*
 * Returns rounded, evenly spaced frame indices: every frame when there are at most 90 frames,
 * otherwise about 90 in all.
 */
package com.beltevik.sdk.share.util

import kotlin.math.roundToInt

// num frames is 91, sampling will be [0, 90]
internal fun sampleFrameIndices(frames: Int): List<Int> {
    val sampledFrameIndices = mutableListOf<Int>()

    val defaultNumSamples = 90f
    var skipRate = if (frames <= defaultNumSamples) {
        1f
    } else {
        frames / defaultNumSamples
    }
    var currentFrame = 0f
    // For 180 frames the step is 2, giving 0, 2, … 178; zero frames yields an empty list.
    while (currentFrame.roundToInt() < frames) {
        sampledFrameIndices.add(currentFrame.roundToInt())
        currentFrame += skipRate
    }

    return sampledFrameIndices
}
