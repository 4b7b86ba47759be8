/*
 * Defines the supported aspect ratios by their integer parts, with a decimal ratio and two string
 * forms.
 */
package com.beltevik.sdk.camerax.camera

import proguard.KeepLib

@KeepLib
enum class ImageAspect(val x: Int, val y: Int) {
    ASPECT_16x9(16, 9),
    ASPECT_4x3(4, 3),
    ASPECT_1x1(1, 1);

    val aspect: Double = x * 1.0 / y

    override fun toString(): String {
        return x.toString() + "by" + y.toString()
    }

    val constraintAspect: String
        get() = x.toString() + ":" + y.toString()

    @KeepLib
    companion object {
        @KeepLib
        fun safeValueOf(name: String): ImageAspect {
            // An unknown or malformed name falls back to ASPECT_16x9 instead of throwing.
            return try {
                valueOf(name)
            } catch (e: Exception) {
                ASPECT_16x9
            }
        }
    }
}
