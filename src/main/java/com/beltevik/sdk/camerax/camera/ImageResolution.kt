package com.beltevik.sdk.camerax.camera

import android.util.Size
import java.util.Collections
import kotlin.math.roundToInt
import proguard.KeepLib

@KeepLib
enum class ImageResolution(width: Int, height: Int, aspect: ImageAspect) {
    /**
     * Within each aspect, entries must stay in ascending size order. findClosest walks ordinals
     * downward, and findByAspectAndMinHeight returns the first match.
     */
    TARGET_640x640(640, 640, ImageAspect.ASPECT_1x1),
    TARGET_720x720(720, 720, ImageAspect.ASPECT_1x1),
    TARGET_854x640(854, 640, ImageAspect.ASPECT_4x3),
    TARGET_960x720(960, 720, ImageAspect.ASPECT_4x3),
    TARGET_1080x1080(1080, 1080, ImageAspect.ASPECT_1x1),
    TARGET_1136x640(1136, 640, ImageAspect.ASPECT_16x9),
    TARGET_1280x720(1280, 720, ImageAspect.ASPECT_16x9),
    TARGET_1440x1080(1440, 1080, ImageAspect.ASPECT_4x3),
    TARGET_1440x1440(1440, 1440, ImageAspect.ASPECT_1x1),
    TARGET_1920x1080(1920, 1080, ImageAspect.ASPECT_16x9),
    TARGET_1920x1440(1920, 1440, ImageAspect.ASPECT_4x3),
    TARGET_2448x2448(2448, 2448, ImageAspect.ASPECT_1x1),
    TARGET_2560x1440(2560, 1440, ImageAspect.ASPECT_16x9),
    TARGET_2592x1944(2592, 1944, ImageAspect.ASPECT_4x3),
    TARGET_3840x2160(3840, 2160, ImageAspect.ASPECT_16x9),
    TARGET_4000x3000(4000, 3000, ImageAspect.ASPECT_4x3);

    /**
     * These setters are internal but the constants are singletons, so changing size or aspect
     * affects every user in the process.
     */
    var size: Size = Size(width, height)
        internal set
    var aspect: ImageAspect = aspect
        internal set

    /**
     * Converts to the SDK's common size type.
     */
    fun asSdkSize(): com.beltevik.sdk.common.ext.Size {
        return com.beltevik.sdk.common.ext.Size(size.width, size.height)
    }

    fun equalsAspect(that: Size): Boolean {
        // A zero-sized input gives 0/0 = NaN. roundToInt throws on NaN, so the check below must
        // come first.
        val thisAspect = (size.width * 1.0) / (size.height * 1.0)
        val declaredAspect = (values().lastOrNull { it.aspect == aspect } ?: this)
            .let { (it.size.width * 1.0) / (it.size.height * 1.0) }
        val compareAspect = (that.width * 1.0) / (that.height * 1.0)

        // Aspects are compared to three decimals. For example, 1920x1080 and 3840x2160 both round
        // to 1778 and match.
        return (compareAspect.isNaN().not()) &&
                ((thisAspect * 1000).roundToInt() == (compareAspect * 1000).roundToInt() ||
                        (declaredAspect * 1000).roundToInt() == (compareAspect * 1000).roundToInt())
    }

    /**
     * Count the total amount of pixels for the given target.
     */
    fun getPixelCount(): Long {
        // The product is computed as an Int. The largest entry is 4000 * 3000 = 12,000,000, which
        // fits.
        return size.width.times(size.height).toLong()
    }

    fun hasAspect(aspect: ImageAspect): Boolean {
        return this.aspect == aspect
    }

    override fun toString(): String = "${size.width}x${size.height}"

    companion object {

        /**
         * Find an [ImageResolution] based on its [ImageAspect] and the desired minimal height in
         * pixel.
         *
         * @return The [ImageResolution] or [ImageResolution.TARGET_1920x1080] per default.
         */
        fun findByAspectAndMinHeight(targetAspect: ImageAspect, minHeight: Int): ImageResolution {
            // This returns the smallest resolution of the aspect that reaches minHeight. For
            // example, ASPECT_4x3 with a minHeight of 1000 gives TARGET_1440x1080.
            for (value in ImageResolution.values()) {
                if (value.aspect == targetAspect && value.size.height >= minHeight) {
                    return value
                }
            }
            // This fallback ignores targetAspect and is also returned when no entry is tall
            // enough.
            return TARGET_1920x1080
        }

        /**
         * Find the the smaller resolution based on their [ImageResolution.getPixelCount].
         *
         * @return The smaller of both resolutions
         */
        fun smallerOf(
            resolution: ImageResolution,
            otherResolution: ImageResolution
        ): ImageResolution {
            // On equal pixel counts, the first argument is returned.
            return if (resolution.getPixelCount() > otherResolution.getPixelCount()) {
                otherResolution
            } else resolution
        }

        /**
         * Find the matching [ImageResolution] for a given size.
         *
         * Searching for a [aspect] match with the closest pixel count.
         * DOES NOT guarantee a perfect match.
         * __Only__ searching from highest [ImageResolution] down to the lowest.
         */
        fun fromCaptureSize(captureSize: com.beltevik.sdk.common.ext.Size?): ImageResolution? {
            // A null size yields null.
            captureSize?.let {
                val inputSize = Size(captureSize.width, captureSize.height)
                // The first match found is the largest resolution of the same aspect that does not
                // exceed the input's pixel count. For example, 4032x3024 maps to TARGET_4000x3000.
                for (index in values().size - 1 downTo 0) {
                    val config = values()[index]
                    if (config.equalsAspect(inputSize) &&
                        config.getPixelCount() <= inputSize.width * inputSize.height
                    ) {
                        return config
                    }
                }
            }
            return null
        }

        /** Sort ImageResolutions by PixelCount. Optionally in ascending order (smallest first). **/
        fun sortedByPixelCount(resolutions: List<ImageResolution>, smallestFirst: Boolean) {
            // The list is sorted in place and nothing is returned, so the list must be mutable at
            // runtime. A read-only list throws.
            Collections.sort(resolutions, ResolutionPixelComparator(smallestFirst))
        }
    }
}
