/*
 * Shows a camera preview on a caller-supplied TextureView whose buffer keeps a fixed preview
 * resolution. The class installs itself as the view's surface listener. When a surface texture
 * arrives, it sizes the buffer to previewResolution, wraps it in a Surface, fits it to the view
 * with a transform matrix, and passes the Surface to readyListener. Later size changes only
 * rebuild the matrix, and destruction releases the Surface.
 */
package com.beltevik.sdk.camerax.display

import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager
import com.beltevik.sdk.common.ext.Size
import proguard.KeepLib

/**
 * [DirectTextureViewDisplay] is a [Display] with a fixed size.
 */
@KeepLib
open class DirectTextureViewDisplay (
    private val textureView: TextureView,
    previewResolution: Size,
) : DirectDisplay, TextureView.SurfaceTextureListener {

    internal var camSetup = false
    /**
     * True from onSurfaceTextureAvailable until onSurfaceTextureDestroyed, and preparePreview acts
     * only while it is true.
     */
    private var previewOK = false
    internal var _previewSurface: Surface? = null

    override var readyListener: Display.ReadyListener? = null
    override var previewResolution: Size = previewResolution

    /**
     * [textureView] transform matrix.
     */
    private val transform = Matrix()
    private val transformInverse = Matrix()

    /**
     * (Projective) transform matrix for the camera preview frames.
     */
    private val bufferTransform = Matrix()
    private val bufferTransformInverse = Matrix()

    init {
        textureView.surfaceTextureListener = this
        // A zero dimension is filled from the view's current size, for example Size(0, 720) on a
        // 1080-wide view becomes 1080x720. If the view is not laid out yet, this is still 0.
        if (previewWidth == 0) {
            this.previewResolution = Size(textureView.width, previewHeight)
        }
        if (previewHeight == 0) {
            this.previewResolution = Size(previewWidth, textureView.height)
        }
    }

    private val previewWidth: Int get() = previewResolution.width
    private val previewHeight: Int get() = previewResolution.height

    /**
     * Updates the texture view transformation matrix.
     */
    private fun updateTransform(surfaceWidth: Int, surfaceHeight: Int) {
        // Portrait is taken from the configuration, while the rotation applied below comes from
        // the display.
        val isPortrait = textureView.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val wm = textureView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val defaultDisplay = wm.defaultDisplay

        // In portrait the buffer sides swap, so 1280x720 is handled as 720x1280.
        val effectiveWidth = if (isPortrait) previewHeight else previewWidth
        val effectiveHeight = if (isPortrait) previewWidth else previewHeight

        transform.reset()
        // The surface centre is moved to the origin so the scale and rotation below pivot around
        // it.
        transform.postTranslate(
            -1f * surfaceWidth / 2f,
            -1f * surfaceHeight / 2f
        )

        if (!isPortrait) {
            transform.postScale(
                effectiveHeight / surfaceWidth.toFloat(),
                effectiveWidth / surfaceHeight.toFloat()
            )
        }
        // The rotation runs opposite to the display rotation, so ROTATION_90 rotates by 270. Any
        // other value adds no rotation.
        when (defaultDisplay.rotation) {
            Surface.ROTATION_0 -> transform.postRotate(0f)
            Surface.ROTATION_90 -> transform.postRotate(270f)
            Surface.ROTATION_180 -> transform.postRotate(180f)
            Surface.ROTATION_270 -> transform.postRotate(90f)
        }

        // Scale the preview so that it covers the surface.
        val k = if (isPortrait)
            1f
        else
            (surfaceWidth / effectiveWidth.toFloat()).coerceAtLeast(surfaceHeight / effectiveHeight.toFloat())
        transform.postScale(k, k)

        // Move the rect into the center of the display.
        val moveX = surfaceWidth / 2f
        val moveY = surfaceHeight / 2f
        transform.postTranslate(moveX, moveY)

        transform.invert(transformInverse)

        // (Projective) transform for the camera preview buffer.
        bufferTransform.reset()
        bufferTransform.postTranslate(
            -1f * effectiveWidth / 2f,
            -1f * effectiveHeight / 2f
        )

        bufferTransform.postScale(k, k)
        bufferTransform.postTranslate(moveX, moveY)
        bufferTransform.invert(bufferTransformInverse)
    }

    override val previewSurface: Surface?
        get() = _previewSurface

    override fun onCameraOrientationAvailable(cameraOrientation: Int) {
        // NoOp
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // The buffer takes the fixed preview resolution, while the view's own width and height
        // only feed the transform.
        surface.setDefaultBufferSize(previewWidth, previewHeight)
        _previewSurface = Surface(surface)
        updateTransform(width, height)
        this.textureView.setTransform(transform)
        previewOK = true
        preparePreview()
    }

    /**
     * Releases _previewSurface; returning true lets the TextureView release the SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        previewOK = false
        _previewSurface?.release()
        _previewSurface = null
        return true
    }

    /**
     * Only the matrix follows the new size; the buffer size and Surface stay as they are.
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        updateTransform(width, height)
        this.textureView.setTransform(transform)
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    /**
     * This requires _previewSurface to be set whenever previewOK is true. Each call while ready
     * notifies the listener again and sets camSetup even if no listener is set.
     */
    open fun preparePreview() {
        if (previewOK) {
            val listener = this.readyListener
            if (listener != null) {
                listener.onDisplayReady(this._previewSurface!!)
            }
            camSetup = true
        }
    }
}
