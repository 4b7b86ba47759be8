/*
 * Shows a blurred copy of the latest frame with mesh lines drawn on top of it. drawMesh copies the
 * frame into a reused bitmap, blurs it with RenderScript into the image view, maps
 * texture-coordinate pairs through mvp to fractions of the view, and hands them to the lines view.
 * On the first drawMesh, orientation is worked out from the display rotation or gravityX, which
 * fixes the flips and the image matrix for good. setGravityX, rotateWithGravity and frontCamera
 * therefore only matter before that first call. RenderScript objects are destroyed on detach and
 * recreated lazily by blur().
 */
package com.beltevik.sdk.viewer.ext.localfyuse.internal.mesh

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.Surface
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import beltevik.vislib.FloatVec
import beltevik.vislib.IntVec
import kotlin.math.max

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal class MeshView(context: Context) : FrameLayout(context) {

    private val imageView: ImageView
    private val meshView: MeshLinesView

    private var renderScript: RenderScript
    private var blurScript: ScriptIntrinsicBlur? = null
    private var blurredBitmap: Bitmap? = null
    private var blurAllocation: Allocation? = null
    /**
     * Tells blur() that onDetachedFromWindow destroyed the RenderScript objects and they must be
     * rebuilt.
     */
    private var blurReleased = false

    private var gravityX = 0
    /**
     * Once true, updateOrientation never runs again, so rotation, flips and the image matrix stay
     * fixed.
     */
    private var initialized = false

    // When enabled, the orientation is derived from gravityX instead of the display rotation.
    var rotateWithGravity = true

    var frontCamera = false

    companion object {
        private const val TAG = "MeshView"
    }

    init {
        // Consume all touches.
        setOnTouchListener { _, _ -> true }

        // Both children fill the frame; the image view is added first, so the mesh lines paint
        // over the blurred frame.
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        imageView = ImageView(context)
        imageView.layoutParams = params
        addView(imageView)

        meshView = MeshLinesView(context)
        meshView.layoutParams = params
        addView(meshView)

        renderScript = RenderScript.create(context)
        blurScript = ScriptIntrinsicBlur.create(
            renderScript,
            Element.U8_4(renderScript)
        )
        // The intrinsic blur accepts radii above 0 and up to 25.
        blurScript?.setRadius(1f)
    }

    private var canvas: Canvas? = null
    /**
     * Private copy of the incoming frame that gets blurred; it is reallocated only when the
     * frame's width or height changes.
     */
    private var meshBitmap: Bitmap? = null

    fun drawMesh(bmp: Bitmap?, texIds: IntVec, texCoords: FloatVec, mvp: Matrix) {
        if (bmp == null || bmp.isRecycled) {
            return
        }

        // A size change reallocates the copy together with its canvas, so drawing at 0,0 always
        // covers the whole bitmap.
        if (meshBitmap == null || bmp.width != meshBitmap?.width || bmp.height != meshBitmap?.height) {
            val bitmap = Bitmap.createBitmap(bmp.width, bmp.height, bmp.config)
            canvas = Canvas(bitmap)
            meshBitmap = bitmap
        }

        val canvasWidth = width
        val canvasHeight = height

        canvas?.drawBitmap(bmp, 0F, 0F, null)
        meshBitmap?.let {
            imageView.setImageBitmap(blur(it))
        }

        if (!initialized) {
            // Uses the view size at the first frame; later size changes do not recompute the
            // matrix.
            updateOrientation(bmp.width, bmp.height, canvasWidth, canvasHeight)
            initialized = true
        }

        meshView.clear()

        val tmpSrcTexCoord = FloatArray(4)
        for (i in 0L until texIds.size() / 2) {
            try {
                // Get indices of the two vertices making the line (in texCoord space).
                val srcTexId = texIds[(i * 2).toInt()]
                val dstTexId = texIds[(i * 2 + 1).toInt()]

                tmpSrcTexCoord[0] = texCoords[srcTexId * 2]
                tmpSrcTexCoord[1] = texCoords[srcTexId * 2 + 1]
                tmpSrcTexCoord[2] = texCoords[dstTexId * 2]
                tmpSrcTexCoord[3] = texCoords[dstTexId * 2 + 1]

                // Transforms both points in place; the results are treated as fractions of the
                // view.
                mvp.mapPoints(tmpSrcTexCoord)

                var startX: Float
                var startY: Float
                var stopX: Float
                var stopY: Float
                // At rotation 0 the axes are swapped, so a mapped point (0.2, 0.7) becomes x 0.7,
                // y 0.2.
                if (rotation == Surface.ROTATION_0) {
                    startX = tmpSrcTexCoord[1] // Use Y and swap X
                    startY = tmpSrcTexCoord[0]
                    stopX = tmpSrcTexCoord[3]
                    stopY = tmpSrcTexCoord[2]
                } else {
                    startX = tmpSrcTexCoord[0] // X
                    startY = tmpSrcTexCoord[1] // Y
                    stopX = tmpSrcTexCoord[2]
                    stopY = tmpSrcTexCoord[3]
                }

                // Mirrors within the unit range, so 0.2 becomes 0.8.
                if (flipX) {
                    startX = 1 - startX
                    stopX = 1 - stopX
                }
                if (flipY) {
                    startY = 1 - startY
                    stopY = 1 - stopY
                }

                // Fractions scale to pixels, so 0.5 on a view 1080 wide gives 540.
                meshView.addLine(
                    startX * canvasWidth,
                    startY * canvasHeight,
                    stopX * canvasWidth,
                    stopY * canvasHeight)
            } catch(e: IndexOutOfBoundsException){
                DLog.error(TAG, "Unexpected error while drawing mesh", e)
                // This ends the frame early and also skips the invalidate below.
                return
            }

        }
        meshView.invalidate()
    }

    private var rotation : Int = 0
    private var flipX = false
    private var flipY = false
    private fun updateOrientation(width: Int, height: Int, canvasWidth: Int, canvasHeight: Int) {
        initialized = true
        rotation = display.rotation

        if (rotateWithGravity) {
            // Adjust rotation based on phones orientation.
            rotation = when {
                gravityX == 0 -> Surface.ROTATION_0
                gravityX < 0 -> Surface.ROTATION_90
                else -> Surface.ROTATION_270
            }
        }

        // For example, gravityX -3 gives ROTATION_90 and then 0, while gravityX 5 gives
        // ROTATION_270 and then 180.
        var sceneRot = when (rotation) {
            Surface.ROTATION_0 -> if (gravityX > 0) 270 else 90
            Surface.ROTATION_90 -> if (gravityX > 0) 180 else 0
            else -> if (gravityX > 0) 180 else 0
        }
        if (frontCamera && gravityX != 0) {
            // The front camera turns the scene a half turn, so 180 becomes 0 and 90 becomes 270.
            sceneRot = (sceneRot + 180) % 360
        }

        // A sceneRot of 0 matches no branch, so both flips keep their initial false.
        when (sceneRot) {
            90 -> {
                flipX = true
                flipY = false
            }
            180 -> {
                flipX = true
                flipY = true
            }
            270 -> {
                flipX = false
                flipY = true
            }
        }

        applyTransform(width, height, canvasWidth, canvasHeight, sceneRot)
    }

    /**
     * Centers the bitmap on the origin, scales it so it covers the view, rotates it and moves it
     * to the view center; a portrait view swaps the bitmap sides in the scale ratio. For example,
     * a 1080x1920 view and a 1920x1080 frame give max(1080/1080, 1920/1920) = 1.
     */
    private fun applyTransform(width: Int, height: Int, canvasWidth: Int, canvasHeight: Int, sceneRot: Int) {
        val mat = Matrix()
        val scale = if (canvasWidth < canvasHeight) {
            max(canvasWidth.toFloat() / height, canvasHeight.toFloat() / width)
        } else {
            max(canvasWidth.toFloat() / width, canvasHeight.toFloat() / height)
        }
        // The pre-translate must come before postScale and postRotate so that both act about the
        // bitmap's center.
        mat.preTranslate(-width / 2f, -height / 2f)
        mat.postScale(scale, scale)

        mat.postRotate(sceneRot.toFloat())
        mat.postTranslate(canvasWidth / 2f, canvasHeight / 2f)

        // imageMatrix only takes effect with the MATRIX scale type.
        imageView.scaleType = ImageView.ScaleType.MATRIX
        imageView.imageMatrix = mat
    }

    fun setGravityX(gravX: Int) {
        // Only stored; it takes effect at the first drawMesh.
        gravityX = gravX
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        blurAllocation?.destroy()
        blurAllocation = null
        blurredBitmap = null
        blurScript?.destroy()
        blurScript = null
        // renderScript is left pointing at the destroyed context; blur() replaces it on next use.
        renderScript.destroy()
        blurReleased = true
    }

    private fun blur(src: Bitmap): Bitmap? {
        // Rebuilds the RenderScript objects after a detach so the view can draw again when
        // reattached.
        if (blurReleased) {
            renderScript = RenderScript.create(context)
            blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
            blurScript?.setRadius(1f)
            blurReleased = false
        }
        // Output bitmap and allocation persist across frames; only the input allocation is created
        // and destroyed per call.
        if (blurredBitmap == null || src.width != blurredBitmap?.width || src.height != blurredBitmap?.height) {
            blurredBitmap?.recycle()
            blurAllocation?.destroy()
            blurredBitmap =
                Bitmap.createBitmap(src.width, src.height, src.config)
            blurAllocation =
                Allocation.createFromBitmap(renderScript, blurredBitmap)
        }

        val input = Allocation.createFromBitmap(renderScript, src)
        blurScript?.setInput(input)
        blurScript?.forEach(blurAllocation)
        input.destroy()
        blurAllocation?.copyTo(blurredBitmap)
        // The same bitmap instance comes back every frame, now holding the new blur.
        return blurredBitmap
    }

    /**
     * Method to set mesh color.
     */
    fun setMeshColor(color: Int) {
        // Only the endpoint dots change color; the line stroke stays white.
        meshView.meshColor = color
    }
}
