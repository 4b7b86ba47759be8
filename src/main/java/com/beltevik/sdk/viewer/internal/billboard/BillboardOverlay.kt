/*
 * Draws one tag's label as a screen-aligned textured quad over a rendered model, placed using a
 * Tag2DTracker. Each render treats the delegate's zoom as a fractional frame index and checks that
 * the tracker has a keyframe at its floor or ceiling. It then asks TagLabelBuilder for a fresh
 * texture if the tag changed, and builds a matrix that puts the quad at the interpolated tag
 * point, sized in pixels and shifted by the builder's anchor. The GL program is built lazily on
 * the first render, and again after release. setSurfaceSize has to come before render, because the
 * viewport and the pixel-to-NDC scale use the surface size as a divisor.
 */
package com.beltevik.sdk.viewer.internal.billboard

import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import android.opengl.Matrix

import androidx.annotation.RestrictTo

import com.beltevik.sdk.common.Overlay
import com.beltevik.sdk.common.internal.opengl.FragmentShader
import com.beltevik.sdk.common.internal.opengl.GLProgram
import com.beltevik.sdk.common.internal.opengl.Texture2D
import com.beltevik.sdk.common.internal.opengl.TexturedQuadVBO
import com.beltevik.sdk.common.internal.opengl.UniformMatrix4x4
import com.beltevik.sdk.common.internal.opengl.VertexShader
import com.beltevik.sdk.common.rendering.RenderDelegate
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

/**
 * The overlay that renders tag billboards.
 * A billboard contains a text label and possibly an attached bitmap.
 *
 * It must be bound to a tag tracker in order to retrieve the tag information.
 * Every tag it displays will have the same label.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
open class BillboardOverlay(text: String, val tracker: Tag2DTracker) : Overlay {

    /**
     * System.nanoTime of the last texture rebuild. A tag whose lastModified is greater triggers a
     * new renderTexture, so the comparison only means something if lastModified uses the same
     * clock.
     */
    private var lastUpdateNanos: Long = 0

    /**
     * Quad extent in NDC from the last successful render. It is set to null whenever render skips
     * drawing, and then screenRect is null too.
     */
    private var bounds: RectF? = null

    val labelText: String
        get() = labelBuilder.labelText

    /**
     * Maps NDC to pixels with x = (n + 1) / 2 * width, and flips y as height minus that value,
     * because NDC grows upward while pixel rows grow downward. On a 1000x800 surface, left = -0.5
     * gives 250, and an NDC bottom of -0.5 gives 800 - 200 = 600. The y values are truncated to
     * Int before the subtraction.
     */
    val screenRect: Rect?
        get() {
            val rect = bounds
            if (rect != null) {
                // bounds are in NDC [-1,1] conversion to screen coords.
                val left = ((rect.left + 1) / 2) * surfaceSize[0]
                val right = ((rect.right + 1) / 2) * surfaceSize[0]
                val bottom = surfaceSize[1] - (((rect.bottom + 1) / 2) * surfaceSize[1]).toInt()
                val top = surfaceSize[1] - (((rect.top + 1) / 2) * surfaceSize[1]).toInt()
                return Rect(left.toInt(), bottom, right.toInt(), top)
            } else return null
        }

    /**
     * GL objects that initShaders creates and release clears; initialized tells render whether
     * they must be rebuilt.
     */
    private var program: GLProgram? = null

    private var initialized = false

    private var positionAttribute: TexturedQuadVBO? = null

    private var mvpUniform: UniformMatrix4x4? = null
    /**
     * Surface width and height in pixels; both stay zero until setSurfaceSize is called.
     */
    private val surfaceSize = intArrayOf(0, 0)
    protected var labelBuilder: TagLabelBuilder
    /**
     * Texture from the last renderTexture. It is passed back in so the same texture is refilled,
     * and it is null until the first render and after release.
     */
    protected var labelTexture: Texture2D? = null

    init {
        this.labelBuilder = TagLabelBuilder(tracker, text)
    }

    /**
     * Uses floor and ceil of zoom as the two keyframes, blends their coordinates by the fractional
     * part, then maps to NDC with x*2-1 and 1-2y. Example: zoom 3.25 with frame 3 x = 0.2 and
     * frame 4 x = 0.4 gives fraction 0.25, x = 0.25 and NDC -0.5. If only one neighbour has a
     * keyframe, its position is used as is.
     */
    private fun interpolateTagPosition(zoom: Float): PointF {
        val lower = Math.floor(zoom.toDouble()).toInt()
        val upper = Math.ceil(zoom.toDouble()).toInt()
        // Throws when neither neighbouring frame exists or the tag is hidden; render tests the
        // same conditions before calling.
        if (!tracker.hasFrame(lower) && !tracker.hasFrame(upper) || !tracker.tag().isVisible()) {
            throw IllegalStateException("The requested frame has no tag")
        }
        val fromTag = tracker.keyframeAt(lower)
        val toTag = tracker.keyframeAt(upper)
        if (fromTag != null && toTag != null) {
            val fraction = zoom - Math.floor(zoom.toDouble()).toFloat()
            // interpolate position
            // NDC = range on [-1,1]
            val x = (fromTag.x + (toTag.x - fromTag.x) * fraction) * 2.0f - 1.0f
            val y = -2.0f * (fromTag.y + (toTag.y - fromTag.y) * fraction) + 1.0f
            return PointF(x, y)
        } else if (fromTag != null) {
            return PointF(fromTag.x * 2.0f - 1.0f, -2.0f * fromTag.y + 1.0f)
        } else if (toTag != null) {
            return PointF(toTag.x * 2.0f - 1.0f, -2.0f * toTag.y + 1.0f)
        } else {
            throw IllegalStateException("The requested frame has no tag")
        }
    }

    /**
     * Transforms the quad's opposite corners (-1,-1) and (1,1) by the MVP and takes the min and
     * max per axis, so a 90-degree turn that swaps the corner order still gives an ordered rect.
     * Only x and y are read, and w is not divided out.
     */
    private fun computeScreenBounds(mvpMatrix: FloatArray): RectF {
        val bottomLeft = floatArrayOf(-1f, -1f, 0f, 1f)
        val topRight = floatArrayOf(1f, 1f, 0f, 1f)
        val transformedBottomLeft = FloatArray(4)
        val transformedTopRight = FloatArray(4)
        Matrix.multiplyMV(transformedBottomLeft, 0, mvpMatrix, 0, bottomLeft, 0)
        Matrix.multiplyMV(transformedTopRight, 0, mvpMatrix, 0, topRight, 0)
        return RectF(
                Math.min(transformedBottomLeft[0], transformedTopRight[0]),
                Math.min(transformedBottomLeft[1], transformedTopRight[1]),
                Math.max(transformedBottomLeft[0], transformedTopRight[0]),
                Math.max(transformedBottomLeft[1], transformedTopRight[1])
        )
    }

    /**
     * Visibility comes from tracker.tag(), which takes no frame, so only the frame check depends
     * on the argument.
     */
    private fun hasTagAt(frame: Int): Boolean {
        return tracker.hasFrame(frame) && tracker.tag().isVisible()
    }

    /**
     * Generate the model-view-projection matrix to display the billboard
     */
    private fun computeMvpMatrix(zoom: Float, renderer: RenderDelegate<*>): FloatArray {
        // Before the first renderTexture there is no anchor, and an identity matrix is returned.
        // render refreshes the texture before calling this, so on that path the anchor is already
        // set.
        val anchorPoint = labelBuilder.anchorPoint
            ?: return FloatArray(16).also { Matrix.setIdentityM(it, 0) }

        // When renderer.isReady is true, the 90-degree turns below are skipped and rotationMat
        // stays identity.
        val emulatorMode = renderer.isReady

        // the position of the tag on the model
        val tagLocationPoint = interpolateTagPosition(zoom)
        // the tag position relative to model coordinates accounting for the model transforms.
        val pvmPosition = FloatArray(4)
        // renderer.bounds is used as a column-major 4x4 matrix that carries the tag's NDC point
        // into the model's current transform; only x and y of the result are used later.
        Matrix.multiplyMV(pvmPosition, 0, renderer.bounds, 0, floatArrayOf(tagLocationPoint.x, tagLocationPoint.y, 0.0f, 1.0f), 0)

        val pvmMat = FloatArray(16)

        // identity matrix
        val rotationMat = FloatArray(16)
        Matrix.setIdentityM(rotationMat, 0)
        // text points to the top
        val up = floatArrayOf(0f, 1f, 0f, 0f)
        val vTmp = FloatArray(4)
        // Transforming the up direction (w = 0, so no translation) shows how the model is turned.
        // If its x part is at least as large as its y part, the quad is rotated -90 degrees when x
        // > 0.1 and +90 degrees otherwise.
        Matrix.multiplyMV(vTmp, 0, renderer.bounds, 0, up, 0)
        if (!(Math.abs(vTmp[0]) < Math.abs(vTmp[1]))) {
            // the up vector lies mostly along the X axis: turn the billboard upright
            if (vTmp[0] > 0.1f) {
                if (!emulatorMode) {
                    Matrix.rotateM(rotationMat, 0, -90f, 0f, 0f, 1f)
                }
            } else {
                if (!emulatorMode) {
                    Matrix.rotateM(rotationMat, 0, 90f, 0f, 0f, 1f)
                }
            }
        }
        val textureSize = labelBuilder.textureSize
        // multiplying a position by this scales the object in model coordinates appropriately.
        val scaleVector = floatArrayOf(textureSize[0].toFloat(), textureSize[1].toFloat(), 0f, 0f)
        val scaleResult = FloatArray(4)
        // Offset of the anchor from the texture centre in quad units, where ±1 are the edges; the
        // integer division happens before the float conversion. With the builder's anchor at
        // (width/2, 0) and a height of 48, this is (0, -48/48) = (0, -1).
        val anchorOffset = floatArrayOf((2 * (anchorPoint.x - textureSize[0] / 2)).toFloat() / textureSize[0], (2 * (anchorPoint.y - textureSize[1] / 2)).toFloat() / textureSize[1], 0.0f, 0.0f)
        // use the scaling vector to compute the absolute size of the billboard.
        Matrix.multiplyMV(scaleResult, 0, rotationMat, 0, scaleVector, 0)
        // use the rotated scale vector to scale the final matrix and put it in pvmMat.
        val scaleMat = FloatArray(16)
        Matrix.setIdentityM(scaleMat, 0)
        // The quad spans -1..1, so each factor is 2*size/surface: a 120 px wide texture on a 1080
        // px surface gives 240/1080 ≈ 0.222. Rotating the size vector first swaps width and height
        // when the quad is turned, and abs drops the sign the rotation adds.
        Matrix.scaleM(scaleMat, 0, Math.abs(2.0f * scaleResult[0]) / surfaceSize[0], Math.abs(2.0f * scaleResult[1]) / surfaceSize[1], 1.0f)
        // Scaling is applied after the rotation, so the turned quad gets the swapped sizes from
        // scaleResult.
        Matrix.multiplyMM(pvmMat, 0, scaleMat, 0, rotationMat, 0)
        // pvmMat now has scaled vectors, we add the anchor offsets
        val anchorOffsetResult = FloatArray(4)
        // The anchor offset goes through the same scale and rotation so it moves with the quad.
        // With (0, -1) and no rotation, it shifts the quad down by its scaled half-height, which
        // brings its y = +1 edge onto the tag point.
        Matrix.multiplyMV(anchorOffsetResult, 0, pvmMat, 0, anchorOffset, 0)
        // Indices 12 and 13 hold the x and y translation in column-major layout; they start at
        // zero because scale and rotation add no translation.
        pvmMat[12] = pvmMat[12] + (pvmPosition[0] + anchorOffsetResult[0])
        pvmMat[13] = pvmMat[13] + (pvmPosition[1] + anchorOffsetResult[1])
        return pvmMat
    }

    /**
     * Links both shaders into one program, points the textureMap sampler at unit 0 (the unit
     * render binds the label to), and looks up the MVP uniform. The shader objects are released
     * once they are linked.
     */
    private fun initShaders() {
        val vertexShader = VertexShader(VERTEX_SHADER)
        val fragmentShader = FragmentShader(FRAGMENT_SHADER)
        val builtProgram = GLProgram().withShader(vertexShader).withShader(fragmentShader).build()
        program = builtProgram

        // init uniforms/attributes
        positionAttribute = TexturedQuadVBO(builtProgram, "vertex", true)
        program?.setTextureUnit(0, "textureMap")
        mvpUniform = UniformMatrix4x4(program, "mvpMatrix")

        // now release
        vertexShader.release()
        fragmentShader.release()

        initialized = true
    }

    /**
     * Frees the program, texture and vertex buffer, and clears initialized so the next render
     * rebuilds them. With labelTexture null, that render also rebuilds the texture whatever
     * lastUpdateNanos holds.
     */
    override fun release(renderDelegate: RenderDelegate<*>?) {
        // release shaders
        if (program != null) {
            program!!.release()
        }
        // GPU resources
        if (labelTexture != null) {
            labelTexture!!.release()
        }
        positionAttribute?.release()
        // reset fields
        program = null
        labelTexture = null
        positionAttribute = null
        // mvpUniform is not cleared here. initShaders recreates it and positionAttribute on the
        // next render, which runs because initialized is false.
        initialized = false
    }

    /**
     * Order matters: the shaders exist before any drawing, and the texture is refreshed before
     * computeMvpMatrix reads the builder's anchor and size. bounds is written before the draw so
     * that screenRect matches this frame.
     */
    override fun render(renderDelegate: RenderDelegate<*>?) {
        if (!initialized) {
            initShaders()
        }
        // With no delegate, or no tag at either neighbouring frame, bounds is cleared so
        // screenRect reports nothing.
        if (renderDelegate == null || !hasTagAt(Math.floor(renderDelegate.zoom.toDouble()).toInt()) && !hasTagAt(Math.ceil(renderDelegate.zoom.toDouble()).toInt())) {
            bounds = null
            return
        }
        if (!tracker.hasFrame(Math.floor(renderDelegate.zoom.toDouble()).toInt()) && !tracker.hasFrame(Math.ceil(renderDelegate.zoom.toDouble()).toInt()) || !tracker.tag().isVisible()) {
            bounds = null
            return
        }

        // Rebuilds the label when the tag has changed since the last build or after release; the
        // old texture is handed in to be refilled.
        if (tracker.tag().lastModified() > lastUpdateNanos || labelTexture == null) {
            labelTexture = labelBuilder.renderTexture(tracker.tag(), labelTexture)
            lastUpdateNanos = System.nanoTime()
        }
        val mvpMatrix = computeMvpMatrix(renderDelegate.zoom, renderDelegate)
        bounds = computeScreenBounds(mvpMatrix)
        // Source-alpha blending lets the transparent parts of the label bitmap show the model
        // beneath; blending is turned off again at the end.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // The viewport covers the whole surface, which matches the pixel-to-NDC scale used in
        // computeMvpMatrix.
        GLES20.glViewport(0, 0, surfaceSize[0], surfaceSize[1])
        // render tag texture
        if (program != null) {
            program!!.use()
        }
        // bind to texture unit 0
        if (labelTexture != null) {
            labelTexture!!.bind(0)
        }
        if (mvpUniform != null) {
            mvpUniform!!.setMatrix(mvpMatrix)
        }
        if (positionAttribute != null) {
            positionAttribute!!.draw()
        }
        if (program != null) {
            program!!.unuse()
        }
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * Pixel size that the viewport, the quad scale and screenRect all read.
     */
    override fun setSurfaceSize(width: Int, height: Int) {
        this.surfaceSize[0] = width
        this.surfaceSize[1] = height
    }

    companion object {

        /**
         * Each vertex packs the quad position in xy and the texture coordinate in zw; only xy goes
         * through the MVP.
         */
        private const val VERTEX_SHADER = "#version 100\n" +
                "attribute vec4 vertex;\n" +
                "varying mediump vec2 texCoord;\n" +
                "uniform highp mat4 mvpMatrix;\n" +
                "void main() {\n" +
                "  gl_Position = mvpMatrix*vec4(vertex.xy,0,1);\n" +
                "  texCoord = vertex.zw;\n" +
                "}"

        private const val FRAGMENT_SHADER = "#version 100\n" +
                "uniform sampler2D textureMap;\n" +
                "varying mediump vec2 texCoord;\n" +
                "void main () {\n" +
                "    gl_FragColor = texture2D(textureMap,texCoord.xy);\n" +
                "}\n"
    }

}
