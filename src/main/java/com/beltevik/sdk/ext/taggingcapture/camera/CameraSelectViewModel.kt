/*
 * Picks which back-facing camera the capture screen uses, and remembers across sessions whether
 * the wide camera was chosen last, in default shared preferences. activeCamera returns an explicit
 * selection first, then the remembered wide choice, then the default back camera. Setting
 * activeCamera writes the preference at once. The thermal-state members come from the delegate
 * passed to the constructor, and onCleared releases that delegate.
 */
package com.beltevik.sdk.ext.taggingcapture.camera

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager
import com.beltevik.sdk.camerax.camera.LensFacing
import com.beltevik.sdk.camerax.camera2.Camera2CameraInfo
import com.beltevik.sdk.camerax.camera2.Camera2Factory
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.ext.taggingcapture.internal.util.ThermalStateManager

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class CameraSelectViewModel(
    private val overheatingLiveDataDelegate: ThermalStateManager = ThermalStateManager()
) : ViewModel(), CameraStateHolder by overheatingLiveDataDelegate {

    /**
     * Read once when the view model is built, and false when no value is stored.
     */
    private var lastWasWide = PreferenceManager.getDefaultSharedPreferences(FyuseSDK.getContext()).getBoolean(LAST_CAMERA_WIDE_KEY, false)
    /**
     * Tells whether the key existed when the view model was built; the selectedCamera setter does
     * not update it.
     */
    var hasSavedPreference = PreferenceManager.getDefaultSharedPreferences(FyuseSDK.getContext()).contains(LAST_CAMERA_WIDE_KEY)

    val backCamera by lazy { Camera2Factory.getBackCamera() }
    val wideCamera by lazy {
        // The back-facing camera whose first focal length is smallest, or null when that camera is
        // the same as backCamera.
        val wide = Camera2Factory.findCameras { it.lensFacing == LensFacing.BACK }.minByOrNull { it.focalLengths[0] }
        (if (wide == backCamera) null else wide).also {
            // The override flag is read here but does not change the result
            isWideOverride
        }
    }

    private var selectedCamera: Camera2CameraInfo? = null
        set(value) {
            // True only when a distinct wide camera exists and is the one chosen, so selecting
            // null or the back camera stores false.
            lastWasWide = value == wideCamera && wideCamera != null
            PreferenceManager.getDefaultSharedPreferences(FyuseSDK.getContext()).edit().putBoolean(LAST_CAMERA_WIDE_KEY, lastWasWide).apply()
            field = value
        }

    /**
     * For example, with no selection and true stored, this gives wideCamera, and falls back to
     * backCamera when no distinct wide camera exists.
     */
    var activeCamera: Camera2CameraInfo?
        get() = (selectedCamera ?: if (lastWasWide) wideCamera else null) ?: backCamera
        set(value) {
            selectedCamera = value
        }

    override fun onCleared() {
        super.onCleared()
        overheatingLiveDataDelegate.release()
    }

    companion object {
        private const val LAST_CAMERA_WIDE_KEY = "KEY_LAST_CAMERA_WIDE"
        const val CAMERA_WIDE_KEY = "KEY_CAMERA_WIDE"
        const val CAMERA_NORMAL_KEY = "KEY_CAMERA_NORMAL"

        @VisibleForTesting
        var isWideOverride = false
    }
}
