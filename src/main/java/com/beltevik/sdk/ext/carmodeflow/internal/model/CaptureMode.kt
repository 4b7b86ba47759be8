/*
 * Holds three integer capture-mode constants, valued 0 to 2.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.model

object CaptureMode {
    const val MODE_ZERO = 0
    const val MODE_ONE = 1
    const val MODE_TWO = 2
}
