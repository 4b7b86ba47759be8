@file:JvmName("CameraModeResolver")

package com.beltevik.sdk.ext.carmodeflow.model

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.internal.AuthManager

/*
 * An internal tool that is responsible to get the corresponding
 * [CameraMode] from the provided key.
 */

/**
 * Gets the corresponding [CameraMode] from the provided key or null if not found.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun findMode(key: String): CameraMode? {
    // Keys must match exactly, including case, e.g. "manual" is not found.
    return when (key) {
        CameraMode.ManualMode.key -> CameraMode.ManualMode
        CameraMode.TurntableMode.key -> {
            // TurntableMode is only returned when the "turn" feature is supported. Otherwise this
            // returns null, and findModeOrDefault falls back to ManualMode.
            if (AuthManager.getInstance().isFeatureEnabled("turn")) {
                CameraMode.TurntableMode
            } else {
                DLog.error("Mode", "Permission for requested mode is not granted")
                null
            }
        }
        CameraMode.FreestyleMode.key -> CameraMode.FreestyleMode
        else -> {
            DLog.error("Mode", "The provided mode $key does not exist")
            null
        }
    }
}

/**
 * Gets the corresponding [CameraMode] from the provided key or [CameraMode.ManualMode] if not found.
 */
fun findModeOrDefault(key: String): CameraMode = findMode(key) ?: CameraMode.ManualMode
