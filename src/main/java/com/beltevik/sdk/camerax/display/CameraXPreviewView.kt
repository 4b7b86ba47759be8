package com.beltevik.sdk.camerax.display

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.hardware.display.DisplayManager.DisplayListener
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import androidx.annotation.RequiresApi
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.common.ext.Size
import kotlin.math.min
import kotlin.math.roundToInt
import proguard.KeepLib

/**
 * Custom [ViewGroup] for displaying a video preview (backed by a [TextureView]).
 * The target image resolution is used to adjust the display and scaling of the [TextureView].
 */
@KeepLib
class CameraXPreviewView : ViewGroup, DirectDisplay, TextureView.SurfaceTextureListener {

    /**
     * @suppress
     */
    @KeepLib
    enum class ScaleType(internal val id: Int) {
        CENTER_CROP(0),
        CENTER_INSIDE(1)
    }

    companion object {
        val TAG = CameraXPreviewView::class.java.simpleName
    }

    /**
     * Set once readyListener has been given the current Surface, so it is not notified twice. Only
     * destroySurface clears it.
     */
    private var camSetup = false
    private lateinit var cameraTextureView: TextureView
    private var displayListener: DisplayListener? = null
    private var layerPaint: Paint? = null
    private var previewOK = false
    private var _previewSurface: Surface? = null
    private var _scaleType: ScaleType = ScaleType.CENTER_INSIDE
    /**
     * The layout uses this size, not previewResolution. It keeps the 1920x1080 default until
     * onPreviewSourceDimensUpdated replaces it. Either axis at 0 makes the TextureView fill the
     * view.
     */
    private var targetPreviewResolution: Size = ImageResolution.TARGET_1920x1080.asSdkSize()

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
            super(context, attrs, defStyle) { init(context, attrs) }

    @RequiresApi(21)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) { init(context, attrs) }

    var scaleType: ScaleType
        get() = _scaleType
        set(value) {
            // Setting the same type again skips the relayout.
            if (value == _scaleType) {
                return
            }
            _scaleType = value
            requestLayout()
        }

    val textureView: TextureView
        get() = cameraTextureView

    /**
     * Provides a [Surface] for the camera preview
     */
    override val previewSurface: Surface?
        get() = _previewSurface

    /**
     * Reuses the current previewResolution and only swaps its axes for the given orientation.
     * While previewResolution is 0x0 the target becomes 0x0, and layout falls back to filling the
     * parent.
     */
    override fun onCameraOrientationAvailable(cameraOrientation: Int) {
        setPreferredPreviewSize(
            cameraOrientation,
            previewResolution.width,
            previewResolution.height
        )
    }

    override var readyListener: Display.ReadyListener? = null

    /**
     * Sets a new target image resolution for this [CameraXPreviewView]. This means that the
     * layout will be completely recalculated if the previous resolution was different from the
     * new one.
     */
    override var previewResolution: Size = Size(0, 0)
        set(size) {
            // Only a real size change releases the Surface. The next texture callback builds a new
            // one with the new size.
            if (size.width != field.width
                || size.height != field.height
            ) {
                destroySurface()
            }
            // The orientation is fixed at 90, so the axes are always swapped here: 1920x1080
            // becomes a target of 1080x1920.
            setPreferredPreviewSize(90, size.width, size.height)
            field = size
        }

    /**
     * Calculates a new [Size] with the appropriate adjustments for the
     * specified display rotation and target size.
     *
     * @param srcSize The source resolutions
     * @param parentWidth Width of the container view of the [TextureView]
     * @param parentHeight Height of the container view of the [TextureView]
     * @param displayRotation Constant value defining the screen orientation.
     * @param scale The scale type used to fit the image into the parent
     */
    private fun calculatePreviewViewDimens(
        srcSize: Size,
        parentWidth: Int,
        parentHeight: Int,
        displayRotation: Int,
        scale: ScaleType
    ): Size {
        var inWidth: Int
        var inHeight: Int
        // At 90 and 270 degrees the source is compared in display orientation, so its axes are
        // swapped before the aspect ratios are taken.
        if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
            inWidth = srcSize.height
            inHeight = srcSize.width
        } else {
            inWidth = srcSize.width
            inHeight = srcSize.height
        }
        // Without a known source size the parent size is kept.
        if (inHeight == 0 || inWidth == 0) {
            return Size(parentWidth, parentHeight)
        }
        // For a 1920x1080 source at rotation 0 in a 1080x1920 parent, the ratios are 1.78 and
        // 0.56. CENTER_CROP gives 3413x1920 and CENTER_INSIDE gives 1080x608.
        val viewAspectRatio = inWidth.toFloat() / inHeight
        val parentAspectRatio = parentWidth.toFloat() / parentHeight
        var outWidth = parentWidth
        var outHeight = parentHeight
        when (scale) {
            ScaleType.CENTER_CROP -> {
                if (viewAspectRatio < parentAspectRatio) {
                    // The image is narrower than the preview. Set width = preview width.
                    outHeight = (parentWidth / viewAspectRatio).roundToInt()
                } else {
                    // The image is wider than the preview. Set height = preview height.
                    outWidth = (parentHeight * viewAspectRatio).roundToInt()
                }
            }
            ScaleType.CENTER_INSIDE -> {
                if (viewAspectRatio > parentAspectRatio) {
                    // The image is wider than the preview. Set width = preview width.
                    outHeight = (parentWidth / viewAspectRatio).roundToInt()
                } else {
                    // The image is narrower than the preview. Set height = preview height.
                    outWidth = (parentHeight * viewAspectRatio).roundToInt()
                }
            }
        }

        return Size(outWidth, outHeight)
    }

    /**
     * The method that listens Android display rotation changes.
     *
     * @return DisplayListener
     * Android DisplayListener with implementations of display related callbacks.
     */
    private fun createListener(): DisplayListener {
        // Only onDisplayChanged acts, because rotation changes are reported there. It is
        // registered on the main looper, so transformPreview runs on the UI thread.
        return object : DisplayListener {
            override fun onDisplayAdded(displayId: Int) {
            }

            override fun onDisplayChanged(displayId: Int) {
                transformPreview()
            }

            override fun onDisplayRemoved(displayId: Int) {}
        }
    }

    /**
     * Destroys the currently assigned preview [Surface]
     */
    private fun destroySurface() {
        _previewSurface?.release()
        _previewSurface = null
        // Clearing both flags lets the next finalizeSurface create a fresh Surface and notify
        // readyListener again.
        previewOK = false
        camSetup = false
    }

    /**
     * Called to ensure that the [cameraTextureView] is reporting the correct size to the camera hardware.
     */
    private fun finalizeSurface(surface: SurfaceTexture?) {
        surface?.also {
            val isValid = previewResolution.width != 0
                    && previewResolution.height != 0

            // With a zero dimension no buffer size is set and no Surface is made, so previewOK
            // stays false and readyListener is not called.
            if (!isValid) {
                return // don't update size
            }

            // The buffer follows previewResolution, not the TextureView's own size.
            surface.setDefaultBufferSize(previewResolution.width, previewResolution.height)

            // On a size change the existing Surface is kept; a Surface is created only when none
            // exists.
            if (this._previewSurface == null) {
                _previewSurface = Surface(surface);
            }

            previewOK = true
            preparePreview()
        }
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // create camera preview views
        TextureView(getContext()).also {
            cameraTextureView = it
            it.surfaceTextureListener = this
            addView(it, 0)
            cameraTextureView.setLayerPaint(layerPaint)
        }

        if (isInEditMode) {
            // In the layout editor a 640x480 target gives the preview a visible aspect ratio.
            onPreviewSourceDimensUpdated(640, 480)
        }

        // set the dummy camera preview background color
        if (background == null) {
            // Applies only when neither XML nor a style supplied a background.
            setBackgroundColor(Color.BLACK)
        }
    }

    /**
     * Ensures that the [readyListener] is only notified if we really are ready.
     */
    private fun preparePreview() {
        // Runs at most once per Surface. camSetup is set even with no listener, so a listener
        // assigned afterwards is only called once the Surface is recreated.
        if (previewOK && !camSetup) {
            val surface = _previewSurface
            val listener = this.readyListener
            if (surface == null) {
                return
            }
            listener?.onDisplayReady(surface)
            camSetup = true
        }
    }

    /**
     * Resolves the preferred preview size to fit the desired resolution given the
     * camera orientation and physical sensor size and rotation of the device.
     */
    private fun setPreferredPreviewSize(cameraOrientation: Int, outputWidth: Int, outputHeight: Int) {
        // 0 and 180 keep the axes; every other value swaps them. For example, 90 turns 1920x1080
        // into 1080x1920.
        val flippedOrientation  = when (cameraOrientation) {
            0, 180 -> false
            else -> true
        }

        this.onPreviewSourceDimensUpdated(
            if (flippedOrientation) outputHeight else outputWidth,
            if (flippedOrientation) outputWidth else outputHeight,
        )
    }

    /**
     * Converts a rotation enum value specified in [Surface] to its integer representation in degrees.
     */
    private fun surfaceRotationToDegrees(rotationEnum: Int) : Int {
        // Any value besides the four Surface constants throws. displaySurfaceRotation reports 0
        // when there is no display.
        when (rotationEnum) {
            Surface.ROTATION_90 -> return 90
            Surface.ROTATION_180 -> return 180
            Surface.ROTATION_270 -> return 270
            Surface.ROTATION_0 -> return 0
            else -> {
                throw IllegalArgumentException("Unsupported surface rotation: $rotationEnum")
            }
        }
    }

    /**
     * Transforms the preview of this view based on the current device orientation and current
     * preview settings.
     */
    @UiThread
    private fun transformPreview() {
        // These are the TextureView's laid-out size, not the camera buffer size.
        val bufferWidth = previewWidth
        val bufferHeight = previewHeight
        val rotDegrees = surfaceRotationToDegrees(displaySurfaceRotation)

        // We use this matrix to rotate and scale our image
        val matrix = Matrix()

        // The pivot is rounded to whole pixels: a width of 1081 gives 541.
        val centerX = (bufferWidth / 2.0).roundToInt().toFloat()
        val centerY = (bufferHeight / 2.0).roundToInt().toFloat()

        // Undo the rotation
        matrix.postRotate(-rotDegrees.toFloat(),
            centerX,
            centerY
        );

        // In a 1080x1920 view at 90 degrees, x scales by 0.5625 and y by 1.78. The rotated content
        // then fits the view's bounds again.
        if (rotDegrees == 90 || rotDegrees == 270) {
            // For the rotated cases we also swap width and heights so that we
            // maintain the correct aspect ratio after our rotation
            matrix.postScale(
                bufferWidth.toFloat() / bufferHeight.toFloat(),
                bufferHeight.toFloat() / bufferWidth.toFloat(),
                centerX,
                centerY
            )
        }

        // The transform is applied to the cameraTextureView on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread the matrix is captured and applied on the next main-loop pass.
            post {
                this.cameraTextureView.setTransform(matrix)
            }
        } else {
            cameraTextureView.setTransform(matrix)
        }
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    internal val displaySurfaceRotation: Int
        get() {
            // display is null while the view is detached, and 0 equals ROTATION_0.
            val rawRotation: Int = display?.rotation ?: 0

            return rawRotation
        }

    internal val previewHeight: Int
        @UiThread get() {
            return cameraTextureView.height
        }

    internal val previewWidth: Int
        @UiThread get() {
            return cameraTextureView.width
        }

    protected override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isInEditMode) {
            // Listen to display rotation events such that PreviewView can react accordingly.
            val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            // The listener is registered here and unregistered in onDetachedFromWindow, so each
            // attach holds exactly one registration.
            displayListener = createListener().also {
                displayManager.registerDisplayListener(it, Handler(Looper.getMainLooper()))
            }
            // Restores the callbacks that onDetachedFromWindow clears, so a re-attached view
            // receives texture events again.
            textureView.surfaceTextureListener = this
        }
    }

    protected override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!isInEditMode) {
            val displayManager = getContext().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            displayListener?.let {
                displayManager.unregisterDisplayListener(it)
            }
            displayListener = null

            textureView.surfaceTextureListener = null
            // Detaching drops readyListener, so it has to be set again after re-attaching.
            readyListener = null
        }
    }

    protected override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (targetPreviewResolution.width == 0
            || targetPreviewResolution.height == 0) {
            // resolution not known yet
            this.cameraTextureView.layout(l, t, r, b);
            return
        }

        val parentW = r - l
        val parentH = b - t
        val rotation = display.rotation
        val surfaceSize = calculatePreviewViewDimens(
            targetPreviewResolution,
            parentW,
            parentH,
            rotation,
            _scaleType,
        )
        // center the preview relative to the parent container view
        val left = parentW / 2 - surfaceSize.width / 2
        // Centers the TextureView. With CENTER_CROP the offsets go negative, for example 540 -
        // 3413/2 = -1166, and the overflow is clipped.
        val top = parentH / 2 - surfaceSize.height / 2
        this.cameraTextureView.layout(
            left,
            top,
            left + surfaceSize.width,
            top + surfaceSize.height
        )
        // Must run after layout, because transformPreview reads the TextureView's new width and
        // height.
        transformPreview()
    }

    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        val display = display
        val rotation = display.rotation
        val resolution = targetPreviewResolution
        if (resolution.height == 0 || resolution.width == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            cameraTextureView.measure(parentWidth, parentHeight)
        } else {
            // set the preview view size based on the given/chosen target resolution
            val surfaceSize = calculatePreviewViewDimens(
                resolution,
                parentWidth,
                parentHeight,
                rotation,
                _scaleType
            )
            // Everything is fine, so report back our ideal dimensions
            super.setMeasuredDimension(
                min(parentWidth, surfaceSize.width),
                min(parentHeight, surfaceSize.height)
            )
            // Raw pixel sizes are passed as specs. Their mode bits are zero, which is
            // MeasureSpec.UNSPECIFIED.
            cameraTextureView.measure(surfaceSize.width, surfaceSize.height)
        }

        // Once the view has a nonzero size, readiness is retried in case the Surface arrived
        // before measuring.
        if (measuredWidth > 0 && measuredHeight > 0) {
            preparePreview()
        }
    }

    /**
     * Callback for when we know the desired target resolution for our preview.
     */
    @UiThread
    internal fun onPreviewSourceDimensUpdated(width: Int, height: Int) {
        // An unchanged size causes no relayout.
        if (this.targetPreviewResolution.width != width
            || this.targetPreviewResolution.height != height) {
            this.targetPreviewResolution = Size(width, height)
            requestLayout()
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        finalizeSurface(surface)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        destroySurface()
        // Returning true means the TextureView releases the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        finalizeSurface(surface)
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // Matches the state destroySurface leaves behind, so the next frame rebuilds the Surface
        // with the current previewResolution.
        if (this._previewSurface == null && !previewOK) {
            finalizeSurface(surface)
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    override fun setLayerPaint(layerPaint: Paint?) {
        super.setLayerPaint(layerPaint)
        this.layerPaint = layerPaint
        // The paint is stored and forwarded so the TextureView renders with the same layer paint
        // as this view.
        cameraTextureView.setLayerPaint(layerPaint)
    }
}
