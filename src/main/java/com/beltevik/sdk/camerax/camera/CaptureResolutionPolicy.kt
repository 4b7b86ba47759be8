/*
 * Decides whether a camera output size can serve a requested ImageResolution. The tolerant policy
 * needs a matching aspect, and each dimension must be at least the target's and at most 1.5 times
 * it. The strict policy also needs EncoderSelector to accept the size. Callers pick the shared
 * Strict or Tolerant instance.
 */
package com.beltevik.sdk.camerax.camera

import android.util.Size
import com.beltevik.sdk.common.internal.EncoderSelector
import proguard.KeepLib

@KeepLib
interface CaptureResolutionPolicy {

    /**
     * Whether [size] is an acceptable capture size for [targetResolution].
     */
    fun isAcceptable(targetResolution: ImageResolution, size: Size): Boolean

    /**
     * Accepts sizes of the same aspect that are at most [sizeTolerance] times the target size.
     */
    open class SizeToleranceCaptureResolutionPolicy : CaptureResolutionPolicy {
        companion object {
            const val sizeTolerance = 1.5
        }

        private fun isWithinTolerance(
            targetResolution: ImageResolution,
            that: Size,
            sizeMultiplier: Double
        ): Boolean {
            // Both bounds are inclusive: a 1280x720 target accepts 1920x1080, which is exactly 1.5
            // times, but rejects 1280x719 and 1921x1080.
            return targetResolution.size.height <= that.height &&
                    targetResolution.size.height * sizeMultiplier >= that.height &&
                    targetResolution.size.width <= that.width &&
                    targetResolution.size.width * sizeMultiplier >= that.width
        }

        override fun isAcceptable(targetResolution: ImageResolution, compareSize: Size): Boolean {
            return targetResolution.equalsAspect(compareSize) &&
                    isWithinTolerance(targetResolution, compareSize, sizeTolerance)
        }
    }

    /**
     * Additionally requires that the size can be encoded.
     */
    class StrictAspectCaptureResolutionPolicy : SizeToleranceCaptureResolutionPolicy() {
        override fun isAcceptable(targetResolution: ImageResolution, compareSize: Size): Boolean {
            // The encoder check runs only after the aspect and tolerance checks pass, because &&
            // short-circuits.
            return super.isAcceptable(targetResolution, compareSize) && EncoderSelector.canEncode(
                compareSize.width, compareSize.height
            )
        }
    }

    companion object {
        /**
         * Neither policy holds state, so these single instances can be shared by all callers.
         */
        val Strict: CaptureResolutionPolicy = StrictAspectCaptureResolutionPolicy()
        val Tolerant: CaptureResolutionPolicy = SizeToleranceCaptureResolutionPolicy()
    }
}
