/*
 * Draws a tag label as a screen-facing textured quad pinned to a tracked point on the car view.
 * The constructor can rasterise an icon into the tag, picks the label style and records the anchor
 * from the tracker's first point. render() builds the GL objects on first use and re-renders the
 * label texture when the tag changes. It then maps the anchor to a world direction through glView,
 * projects it with projection × view and draws the quad with alpha blending. glView must be
 * assigned before render(); release() frees the GL objects and clears initialized so the next
 * render rebuilds them.
 */
package com.beltevik.sdk.ext.carmodeviewer.internal.theta.glview.overlay

import android.opengl.GLES20
import android.opengl.Matrix
import androidx.annotation.RestrictTo
import androidx.appcompat.content.res.AppCompatResources
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.ext.utils.dpToPixel
import com.beltevik.sdk.common.internal.opengl.FragmentShader
import com.beltevik.sdk.common.internal.opengl.GLProgram
import com.beltevik.sdk.common.internal.opengl.Texture2D
import com.beltevik.sdk.common.internal.opengl.TexturedQuadVBO
import com.beltevik.sdk.common.internal.opengl.UniformMatrix4x4
import com.beltevik.sdk.common.internal.opengl.VertexShader
import com.beltevik.sdk.ext.carmodeviewer.internal.theta.glview.CarModelRenderer
import com.beltevik.sdk.ext.utils.toBitmap
import com.beltevik.sdk.viewer.internal.billboard.TagLabelBuilder
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import kotlin.math.abs

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class TagOverlay(
    tracker: Tag2DTracker,
    text: String,
    icon: Int? = null
) {

    var program: GLProgram? = null
    var texture: Texture2D? = null
    var quadMesh: TexturedQuadVBO? = null
    var mvpMatrixUniform: UniformMatrix4x4? = null

    val anchorX: Float
    val anchorY: Float

    var lastUpdateNanos: Long = 0
    /**
     * Set by initGl() and cleared by release(), which controls whether render() rebuilds the
     * program and mesh.
     */
    private var initialized: Boolean = false
    var labelBuilder: TagLabelBuilder

    lateinit var glView: CarModelRenderer

    var tracker: Tag2DTracker = tracker

    init {
        // The icon is drawn at 16 dp square and stored on the tag, which then decides the label
        // style below.
        if (icon != null) {
            val drawable = AppCompatResources.getDrawable(FyuseSDK.getContext(), icon)
            if (drawable != null) {
                drawable.setBounds(0, 0, FyuseSDK.getContext().dpToPixel(16), FyuseSDK.getContext().dpToPixel(16))
                tracker.tag().setBitmap(drawable.toBitmap())
            }
        }

        labelBuilder = TagLabelBuilder(tracker, text)
            .also {
                // A label that carries a bitmap gets no background. A text-only label gets rounded
                // corners with padding of 18 px horizontally and 14 px vertically.
                if (tracker.tag().bitmap() != null) {
                    it.disableBackground()
                } else {
                    it.withCornerRadius(36f)
                    it.withHorizontalPadding(36 / 2)
                    it.withVerticalPadding(36 / 2 - 4)
                }
                it.disablePointer()
            }

        // Only the first tracker point is used as the anchor, in the uv space that
        // glView.uvToPixel expects.
        anchorX = tracker.getPoints().first().x
        anchorY = tracker.getPoints().first().y
    }

    private fun initGl() {
        val vs = VertexShader(VERTEX_SHADER_SOURCE)
        val fs = FragmentShader(FRAGMENT_SHADER_SOURCE)

        val builtProgram = GLProgram()
            .withShader(vs)
            .withShader(fs)
            .build()
        program = builtProgram

        // The quad mesh reads the "vertex" attribute, whose xy holds the position and zw the
        // texture coordinates, as the vertex shader shows.
        quadMesh = TexturedQuadVBO(builtProgram, "vertex", true)
        program?.setTextureUnit(0, "textureMap")

        mvpMatrixUniform = UniformMatrix4x4(program, "mvpMatrix")

        // The shaders can be released once they are linked into the built program.
        vs.release()
        fs.release()
        initialized = true
    }

    /**
     * Computes the MVP matrix to draw the tag on the screen.
     */
    private fun computeTransform(viewportSize: IntArray, billboardPos: FloatArray): FloatArray {
        // Size of the label texture in pixels
        val cameraSpaceBillboard = FloatArray(4)
        val positionBillboard = FloatArray(16)
        Matrix.setIdentityM(positionBillboard, 0)

        val tagsize = labelBuilder.textureSize
        val camDir = floatArrayOf(tagsize[0].toFloat(), tagsize[1].toFloat(), 0f, 0f)
        // positionBillboard is the identity, so this only copies the label's pixel width and
        // height into cameraSpaceBillboard.
        Matrix.multiplyMV(cameraSpaceBillboard, 0, positionBillboard, 0, camDir, 0)

        // Offset of the label's anchor point from its centre, in normalized label coordinates
        val clipSpaceBillboard = FloatArray(4)
        val point = labelBuilder.anchorPoint!!
        // The anchor offset is mapped to the range -1..1 across the label. For example, anchor
        // (100, 50) on a 200 × 50 label gives (0, 1).
        val clipSpacePos = floatArrayOf(
            2 * (point.x - tagsize[0] / 2) / tagsize[0].toFloat(),
            2 * (point.y - tagsize[1] / 2) / tagsize[1].toFloat(), 0f, 0f
        )

        // Create a model matrix so the quad matches the pixel size of the tag.
        val m = FloatArray(16)
        Matrix.setIdentityM(m, 0)

        // The scale converts label pixels into NDC size. For example, a 200 × 50 label in a 1000 ×
        // 500 viewport gives scale 0.4 × 0.2.
        Matrix.scaleM(
            m,
            0,
            2 * abs(cameraSpaceBillboard[0]) / viewportSize[0].toFloat(),
            2 * abs(cameraSpaceBillboard[1]) / viewportSize[1].toFloat(),
            1f
        )
        val mvpOut = FloatArray(16)
        Matrix.multiplyMM(mvpOut, 0, m, 0, positionBillboard, 0)
        // The same scale turns the normalised anchor offset into an NDC offset; for the example
        // above, (0, 1) becomes (0, 0.2).
        Matrix.multiplyMV(clipSpaceBillboard, 0, mvpOut, 0, clipSpacePos, 0)

        // Indices 12 and 13 form the translation column of the column-major matrix, so the quad is
        // moved to the anchor's NDC position plus the scaled offset.
        mvpOut[12] += billboardPos[0] + clipSpaceBillboard[0]
        mvpOut[13] += billboardPos[1] + clipSpaceBillboard[1]

        return mvpOut
    }

    fun render(proMatrix: FloatArray, viewMatrix: FloatArray, viewport: IntArray) {
        if (!initialized) {
            initGl()
        }
        // The texture is re-rendered when the tag's lastModified exceeds the time of the last
        // upload, or when none exists yet. The previous texture is passed to the builder.
        if (tracker.tag().lastModified() > lastUpdateNanos || texture == null) {
            texture = labelBuilder.renderTexture(tracker.tag(), texture)
            lastUpdateNanos = System.nanoTime()
        }
        // Compute the worldspace position of the tag anchor.
        val screenPos = glView.uvToPixel(floatArrayOf(anchorX, anchorY)) ?: return
        val worldPos = glView.pixelToDirection(screenPos[0], screenPos[1]) ?: return


        // Combine the projection and view matrices
        val ppMatrix = FloatArray(16)
        // The model matrix is not part of this product; worldPos is used directly as a direction
        // in view space.
        Matrix.multiplyMM(ppMatrix, 0, proMatrix, 0, viewMatrix, 0)


        // Clip-space position of the anchor
        val clipSpaceBBoardPos = FloatArray(4)
        Matrix.multiplyMV(clipSpaceBBoardPos, 0, ppMatrix, 0, worldPos, 0)

        // A w of zero or less means the anchor is at or behind the camera plane, so the label is
        // skipped and a divide by zero is avoided.
        if (clipSpaceBBoardPos[3] > 0) {  // If billboard is in front of the camera
            // This perspective divide gives the anchor's NDC x and y; z is not needed because the
            // quad is drawn at depth 0.
            clipSpaceBBoardPos[0] /= clipSpaceBBoardPos[3]
            clipSpaceBBoardPos[1] /= clipSpaceBBoardPos[3]

            val mvp = computeTransform(viewport, clipSpaceBBoardPos)

            GLES20.glEnable(GLES20.GL_BLEND)
            // Standard alpha blending lets transparent parts of the label texture show the scene
            // behind it.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            GLES20.glViewport(0, 0, viewport[0], viewport[1])

            program!!.use()
            texture!!.bind(0)

            mvpMatrixUniform!!.setMatrix(mvp)
            quadMesh!!.draw()
            program!!.unuse()
            GLES20.glDisable(GLES20.GL_BLEND)
        }
    }

    /**
     * Resetting initialized makes the next render() call initGl() again. The texture is recreated
     * because it is now null.
     */
    fun release() {
        program?.release()
        texture?.release()
        quadMesh?.release()
        program = null
        texture = null
        quadMesh = null
        initialized = false
    }

    companion object {
        const val VERTEX_SHADER_SOURCE = """#version 100
attribute vec4 vertex;
varying mediump vec2 texCoord;
uniform highp mat4 mvpMatrix;
void main() {
  gl_Position = mvpMatrix*vec4(vertex.xy,0,1);
  texCoord = vertex.zw;
}
"""

        const val FRAGMENT_SHADER_SOURCE = """#version 100
uniform sampler2D textureMap;
varying mediump vec2 texCoord;
void main () {
    gl_FragColor = texture2D(textureMap,texCoord.xy);
}
"""
    }
}
