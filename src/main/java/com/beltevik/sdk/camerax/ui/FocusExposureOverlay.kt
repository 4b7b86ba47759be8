/*
 * Shows a focus indicator, with an optional exposure icon, at a touch point over the camera
 * preview and then fades it out. Drawables given to the with methods must be set before
 * createView, because only createView applies them. focusAndExposureAtPoint and setTintList use
 * the views that createView binds, so calling them earlier throws on the unset lateinit fields.
 * Recording events are ignored and nested overlays are refused.
 */
package com.beltevik.sdk.camerax.ui

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.annotation.RestrictTo
import androidx.core.view.isVisible

import com.beltevik.sdk.camerax.R
import com.beltevik.sdk.camerax.events.CameraRecordingEvent

import proguard.KeepLib
import proguard.KeepPublicImplementations

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
@KeepLib
@KeepPublicImplementations
class FocusExposureOverlay : CameraOverlayImpl() {

    /**
     * Id looked up in the root passed to createView to find the preview, so it must be set before
     * createView.
     */
    var previewId: Int = R.id.carMode_previewCameraX
    private var focusDrawable: Drawable? = null
    private var exposureDrawable: Drawable? = null
    private lateinit var focusContainer: View
    private lateinit var focusImage: ImageView
    private lateinit var exposureImage: ImageView
    private lateinit var cameraPreview: View

    override val identifier: String
        get() = IDENTIFIER

    override fun addChildCameraOverlay(overlay: CameraOverlayDisplay): CameraOverlayDisplay {
        throw UnsupportedOperationException("this `CameraOverlay` does not support nested overlay's")
    }

    override fun createView(layoutInflater: LayoutInflater, root: ViewGroup, attachToRoot: Boolean): View {
        // When attachToRoot is true, inflate returns the root, so the container is then searched
        // in the whole root rather than only in the new layout.
        view = layoutInflater.inflate(R.layout.fyuse_camera_focus_overlay, root, attachToRoot)
            .findViewById(R.id.fyuse_camera_focus_container)
        focusContainer = view
        // The preview is looked up in the root, not in the overlay layout, so previewId must exist
        // there.
        cameraPreview = root.findViewById(previewId)
        focusImage = focusContainer.findViewById(R.id.fyuse_camera_focus)
        exposureImage = focusContainer.findViewById(R.id.fyuse_camera_exposure)
        focusDrawable?.let {
            focusImage.setImageDrawable(it)
        }
        exposureDrawable?.let {
            exposureImage.setImageDrawable(it)
        }
        return view
    }

    override fun invoke(event: CameraRecordingEvent) {/* NO-OP */
    }

    fun focusAndExposureAtPoint(x: Float, y: Float, lock: Boolean, longPress: Boolean) {
        // The exposure icon is shown only while lock is true.
        exposureImage.isVisible = lock
        // Margins only take effect with layout params of the parent's own type, so FrameLayout and
        // RelativeLayout parents are told apart here.
        val layoutParams = if (focusContainer.parent is FrameLayout) {
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Each offset is half the difference between the preview size and the size of the
        // container's parent. For example, a preview 1080 wide in a parent 1000 wide gives an
        // offset of 40, so a tap at x=500 with a 100 wide container gives a left margin of
        // 500-50-40=410.
        val offsetX = if (this.view.parent != null) (cameraPreview.width - (this.view.parent as ViewGroup).width) / 2 else 0
        val offsetY = if (this.view.parent != null) (cameraPreview.height - (this.view.parent as ViewGroup).height) / 2 else 0
        layoutParams.setMargins(
            (x - focusContainer.width / 2.0f - offsetX).toInt(),
            (y - focusContainer.height / 2 - offsetY).toInt(),
            0,
            0
        )
        focusContainer.layoutParams = layoutParams

        // Fades from opaque to transparent over 1000 ms, and fillAfter keeps it hidden afterwards.
        // Clearing first restarts the fade on repeated taps.
        val show: Animation = AlphaAnimation(1.0f, 0.0f)
        show.duration = 1000
        show.fillAfter = true
        focusContainer.clearAnimation()
        focusContainer.startAnimation(show)
    }

    /**
     * This sets the tint color of the focus and exposure icons
     */
    fun setTintList(colorStateList: ColorStateList) {
        focusImage.imageTintList = colorStateList
        exposureImage.imageTintList = colorStateList
    }

    /**
     * This sets the drawable of the focus icon
     */
    fun withFocusDrawable(focusDrawable: Drawable?): FocusExposureOverlay {
        this.focusDrawable = focusDrawable
        return this
    }

    fun withExposureDrawable(exposureDrawable: Drawable?): FocusExposureOverlay {
        this.exposureDrawable = exposureDrawable
        return this
    }

    companion object {
        private const val IDENTIFIER = "OVERLAY_FOCUS_EXPOSURE_ID"
    }
}
