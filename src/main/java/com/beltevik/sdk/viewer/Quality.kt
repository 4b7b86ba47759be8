package com.beltevik.sdk.viewer

import kotlin.math.min
import proguard.KeepLib

/**
 * @hide
 */
@KeepLib
enum class Quality(private val targetRes: Int) {
    LOW_RES(360),
    MEDIUM_RES(720),
    HIGH_RES(1080);

    /**
     * Calculates the target width for the client provided [Quality] parameter, w.r.t the original fyuse dimensions.
     **/
    fun getWidth(originalWidth: Int, originalHeight: Int): Int {
        return when {
            // Zero or negative dimensions yield 0 instead of dividing by zero.
            originalWidth > 0 && originalHeight > 0 -> when {
                // The shorter side is capped at targetRes and the longer side scales to keep the
                // aspect ratio, never above the original. Example: 1080x1920 at MEDIUM_RES gives
                // 720 wide and 1280 high.
                originalWidth <= originalHeight -> min(originalWidth, targetRes)
                else -> min(originalWidth, targetRes * originalWidth / originalHeight)
            }
            else -> 0
        }
    }

    /**
     * Calculates the target height for the client provided [Quality] parameter, w.r.t the original fyuse dimensions.
     **/
    fun getHeight(originalWidth: Int, originalHeight: Int): Int {
        return when {
            originalWidth > 0 && originalHeight > 0 -> when {
                originalWidth >= originalHeight -> min(originalHeight, targetRes)
                else -> min(originalHeight, targetRes * originalHeight / originalWidth)
            }
            else -> 0
        }
    }
}
