package com.beltevik.sdk.camerax.display

import android.view.Surface
import com.beltevik.sdk.camerax.camera.ImageAspect
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.common.ext.Size
import proguard.KeepLib

/**
 * Interface for a camera preview target with a predefined resolution.
 */
@KeepLib
interface DirectDisplay : Display {
    /**
     * The surface for the preview.
     */
    val previewSurface: Surface?

    /**
     * The overriding preview resolution for the targeted [previewSurface].
     * Default implementations are responsible for adhering to the custom [previewResolution]
     * when handling [Display.ReadyListener]s and capturing images from the camera.
     */
    var previewResolution: Size

    /**
     * Set the camera sensor orientation such that it can be used to ensure correct display of
     * the preview.
     */
    fun onCameraOrientationAvailable(cameraOrientation: Int)

    /**
     * Changes the desired preview dimensions so they fit a different aspect ratio
     *
     * @param aspect The new aspect ratio
     * @param as1080p If true, the highest resolution is set to 1080p, a 720p otherwise
     */
    fun setPreviewAspect(aspect: ImageAspect, as1080p: Boolean = false) {
        // Every aspect other than 1x1 and 4x3 gets a 16:9 target. For example, ASPECT_4x3 with
        // as1080p false gives 960x720.
        val res: ImageResolution = when (aspect) {
            ImageAspect.ASPECT_1x1 -> if (as1080p) ImageResolution.TARGET_1080x1080 else ImageResolution.TARGET_720x720
            ImageAspect.ASPECT_4x3 -> if (as1080p) ImageResolution.TARGET_1440x1080 else ImageResolution.TARGET_960x720
            else -> if (as1080p) ImageResolution.TARGET_1920x1080 else ImageResolution.TARGET_1280x720
        }
        // Assigning goes through the implementation's setter. In CameraXPreviewView a changed size
        // releases the current Surface.
        previewResolution = res.asSdkSize()
    }
}
