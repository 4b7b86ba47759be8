package com.beltevik.sdk.camerax.camera

import proguard.KeepLib

/**
 * The 3A and flash states a [TotalCaptureResult] reports, each with UNKNOWN for unmapped values.
 */
@KeepLib
object CaptureMetadata {
    enum class AeState { INACTIVE, SEARCHING, CONVERGED, LOCKED, FLASH_REQUIRED, UNKNOWN }

    enum class AfMode { ON_MANUAL_AUTO, ON_CONTINUOUS_AUTO, OFF, UNKNOWN }

    enum class AfState { INACTIVE, SCANNING, LOCKED_FOCUSED, LOCKED_NOT_FOCUSED, FOCUSED, UNKNOWN }

    enum class AwbState { INACTIVE, METERING, CONVERGED, LOCKED, UNKNOWN }

    enum class FlashState { FIRED, READY, NONE, UNKNOWN }
}
