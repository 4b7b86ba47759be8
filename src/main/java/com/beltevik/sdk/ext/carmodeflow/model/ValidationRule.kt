package com.beltevik.sdk.ext.carmodeflow.model

import com.beltevik.sdk.ext.carmodeflow.R
import proguard.KeepLib

/**
 * Rules checked during validation.
 */
object ValidationRule {

    /**
     * Should be used for validating that a car is indeed present in a capture.
     */
    @KeepLib
    const val CAR_DETECTED = "FyuseValidatorCarDetections"

    /**
     * Should be used for validating that the capture loop is closed.
     */
    @KeepLib
    const val LOOP_CLOSED = "FyuseValidatorLoopClosure"

    /**
     * Internal rule used when a string key is returned that is not known to the SDK.
     */
    const val UNKNOWN_ERROR = "UNKNOWN_ERROR"

    /**
     * Returns a short message associated with a rule
     */
    fun getShortMessageRes(key: String) = when (key) {
        // Keys are matched as exact strings. Any other key, UNKNOWN_ERROR included, falls back to
        // the unknown-error message.
        CAR_DETECTED -> R.string.fyu_validation_car_detected_short
        LOOP_CLOSED -> R.string.fyu_validation_loop_closed_short
        else -> R.string.fyu_validation_unknown_error
    }

    /**
     * Returns the message associated with a rule
     */
    fun getMessageRes(key: String) = when (key) {
        // This mirrors getShortMessageRes, so a new rule needs a branch in both functions.
        CAR_DETECTED -> R.string.fyu_validation_car_detected
        LOOP_CLOSED -> R.string.fyu_validation_loop_closed
        else -> R.string.fyu_validation_unknown_error
    }
}
