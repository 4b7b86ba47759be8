/*
 * Orders ImageResolutions by pixel count, either ascending or descending.
 */
package com.beltevik.sdk.camerax.camera

internal class ResolutionPixelComparator(private val smallestFirst: Boolean) :
    Comparator<ImageResolution> {

    override fun compare(lhs: ImageResolution, rhs: ImageResolution): Int {

        // For descending order the operands are swapped, so comparing 640x640 with 1280x720
        // returns 1 instead of -1.
        val lhsPixelCount =
            if (smallestFirst) lhs.getPixelCount() else rhs.getPixelCount()

        val rhsPixelCount =
            if (smallestFirst) rhs.getPixelCount() else lhs.getPixelCount()

        return if (lhsPixelCount < rhsPixelCount)
            -1
        else if (lhsPixelCount == rhsPixelCount) 0 else 1
    }
}
