package com.beltevik.sdk.ext.carmodeviewer.internal.theta.glview

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix
import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.ext.carmodeviewer.model2.ThetaPhoto
import com.beltevik.sdk.ext.carmodeviewer.internal.theta.glview.mesh.SphereMesh
import com.beltevik.sdk.ext.carmodeviewer.internal.theta.glview.overlay.TagOverlay
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Renders a 360 degrees spherical texture.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class CarModelRenderer :
    GlView.Renderer {

    companion object {

        // Constants
        private const val NEAR_PLANE = 0.1F
        private const val FAR_PLANE = 100F

        // Shaders
        private const val VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aUV;\n" +
            "uniform mat4 uProjection;\n" +
            "uniform mat4 uView;\n" +
            "uniform mat4 uModel;\n" +
            "varying vec2 vUV;\n" +
            "void main() {\n" +
            "  gl_Position = uProjection * uView * uModel * aPosition;\n" +
            "  vUV = aUV;\n" +
            "}\n"

        private const val FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vUV;\n" +
            "uniform sampler2D uTex;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(uTex, vUV);\n" +
            "}\n"

        private val TAG = CarModelRenderer::class.java.simpleName
    }

    // Additional members
    private val modelMatrix: FloatArray = FloatArray(16)
    private val projectionMatrix: FloatArray = FloatArray(16)
    private val viewMatrix: FloatArray = FloatArray(16)

    // Program, attributes and additional uniforms
    private var program: Int = 0

    private var positionAttrib: Int = 0
    private var uvAttrib: Int = 0
    private var textureUniform: Int = 0
    private var modelUniform: Int = 0
    private var projectionUniform: Int = 0
    private var viewUniform: Int = 0

    private var pitch: Double = 0.0
    private var yaw: Double = 0.0

    @Volatile
    private var textureDirty: Boolean = false


    private var aspectRatio: Float = 0F
    private var eyeX: Float = 0F
    private var eyeY: Float = 0F
    private var eyeZ: Float = 0F

    private var lookX: Float = 0F
    private var lookY: Float = 0F
    private var lookZ: Float = 1F

    /**
     * Both meshes use radius 2, which matches the scale in pixelToDirection.
     */
    private var outerMesh: SphereMesh = SphereMesh(2F, 40, true)
    private var innerMesh: SphereMesh = SphereMesh(2F, 40, false)

    /**
     * Holds the surface width and height, not an x/y origin.
     */
    private var viewport: IntArray = intArrayOf(0, 0)

    private val textures: IntArray = IntArray(2)

    /**
     * The field of view of the current visualization, measured in degrees.
     */
    var fieldOfView: Float = 45F
        private set

    /**
     * List of overlays to be displayed.
     */
    var overlays: MutableList<TagOverlay> = ArrayList()

    /**
     * The [ThetaPhoto] for the current visualization or null if none.
     */
    @Volatile
    var source: ThetaPhoto? = null
        set(value) {
            field = value
            textureDirty = true
        }

    /**
     * Compiles the code for the shader of the given type with the given source.
     */
    private fun compileShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * Reads the textures for each side of the sphere from the given bitmap.
     */
    private fun uploadTextures(texture: Bitmap?) {

        texture?.let {
            // Each half of the photo becomes its own texture: the left half goes to textures[0]
            // (outer mesh) and the right half to textures[1] (inner mesh). With a 4000 px wide
            // photo each half is 2000 px; for an odd width the last column is dropped.
            val width = texture.width / 2
            // Create textures, releasing the ones from the previous photo
            if (textures[0] != 0) GLES20.glDeleteTextures(2, textures, 0)
            GLES20.glGenTextures(2, textures, 0)
            for (i in 0 until 2) {
                // Bind the texture as the current 2D texture.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i])

                // Set some filtering.
                GLES20.glTexParameterf(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST.toFloat()
                )
                GLES20.glTexParameterf(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat()
                )

                GLES20.glTexParameterf(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE.toFloat()
                )
                GLES20.glTexParameterf(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE.toFloat()
                )

                val src =
                    Bitmap.createBitmap(
                        texture, i * width,
                        0, width, texture.height
                    )
                // Use Android GLUtils to upload the bitmap to our texture.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, src, 0)

                // texImage2D has already copied the pixels into GL, so the cropped half is no
                // longer needed.
                src.recycle()
            }
        }
    }

    /**
     * Sets the zoom level for the current visualization.
     * @param ratio zoom ratio, >1 means in, <1 means out.
     */
    fun zoom(ratio: Float) {
        // Only the direction of ratio counts, not its size. Each call changes the angle by 5%, for
        // example 45 → 42.75 when zooming in, and it stays within 30–110 degrees. A ratio of
        // exactly 1 zooms in.
        if (ratio < 1.0) {
            fieldOfView *= 1.05F
            if (fieldOfView > 110F)
                fieldOfView = 110F
        } else {
            fieldOfView *= 0.95F
            if (fieldOfView < 30F)
                fieldOfView = 30F
        }
    }

    override fun onDrawFrame(gl: GL10) {
        // A local copy keeps one source for the whole frame even if the property changes
        // meanwhile.
        val source = this.source
        if (source != null) {

            // The eye sits at the origin, so the look point is a unit direction. With yaw 0 and
            // pitch 0 it is (1, 0, 0); with pitch π/2 it is straight up.
            lookX = (cos(yaw) * cos(pitch)).toFloat()
            lookZ = (sin(yaw) * cos(pitch)).toFloat()
            lookY = sin(pitch).toFloat()

            // Clear the framebuffer
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

            // Start using the shader program
            GLES20.glUseProgram(program)

            // Create identity matrices
            Matrix.setIdentityM(modelMatrix, 0)
            Matrix.setIdentityM(viewMatrix, 0)
            Matrix.setIdentityM(projectionMatrix, 0)

            // The upload runs here because it needs the GL thread. The flag stays set until a
            // usable bitmap arrives, so the upload is retried every frame.
            if (textureDirty) {
                val bitmap = source.photo
                if (bitmap != null && !bitmap.isRecycled) {
                    DLog.debug("", "load texture1")
                    textureDirty = false
                    uploadTextures(source.photo)
                    if (this.source !== source) textureDirty = true
                }
            }

            // Setup the view matrix
            Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, 0f, 1f, 0.0f)

            // Setup the projection matrix
            Matrix.perspectiveM(projectionMatrix, 0, fieldOfView, aspectRatio, NEAR_PLANE, FAR_PLANE)


            // rotateM post-multiplies, so each vertex gets the roll rotation about X first and
            // then the pitch rotation about Z.
            source.pitch?.also {
                Matrix.rotateM(modelMatrix, 0, it.toFloat(), 0f, 0f, 1f)
            }

            source.roll?.also {
                Matrix.rotateM(modelMatrix, 0, it.toFloat(), 1f, 0f, 0f)
            }


            // Send them all to the shader
            GLES20.glUniformMatrix4fv(modelUniform, 1, false, modelMatrix, 0)
            GLES20.glUniformMatrix4fv(projectionUniform, 1, false, projectionMatrix, 0)
            GLES20.glUniformMatrix4fv(viewUniform, 1, false, viewMatrix, 0)

            // Draw outer hemisphere mesh
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
            GLES20.glUniform1i(textureUniform, 0)
            outerMesh.draw(positionAttrib, uvAttrib)

            // Draw inner hemisphere mesh
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1])
            GLES20.glUniform1i(textureUniform, 0)
            innerMesh.draw(positionAttrib, uvAttrib)

            // Draw overlays
            for (overlay in overlays.toList()) {
                overlay.render(projectionMatrix, viewMatrix, viewport)
            }
        }
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {

        // Store view port
        viewport[0] = width
        viewport[1] = height

        // A height of 0 makes the aspect ratio infinite or NaN.
        aspectRatio = width.toFloat() / height.toFloat()

        GLES20.glViewport(0, 0, width, height)

        // Setup the view matrix
        Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, 0f, 1f, 0.0f)

        // Setup the projection matrix
        Matrix.perspectiveM(projectionMatrix, 0, fieldOfView, aspectRatio, NEAR_PLANE, FAR_PLANE)
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        // Compile the shader program
        val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fragmentShader =
            compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        program = GLES20.glCreateProgram()
        // Attach shaders
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        // link them together
        GLES20.glLinkProgram(program)
        // and start using them
        GLES20.glUseProgram(program)

        // Get attributes and uniform locations
        positionAttrib = GLES20.glGetAttribLocation(program, "aPosition")
        uvAttrib = GLES20.glGetAttribLocation(program, "aUV")
        projectionUniform = GLES20.glGetUniformLocation(program, "uProjection")
        viewUniform = GLES20.glGetUniformLocation(program, "uView")
        textureUniform = GLES20.glGetUniformLocation(program, "uTex")

        modelUniform = GLES20.glGetUniformLocation(program, "uModel")

        GLES20.glClearColor(0f, 0f, 0f, 1f)
        // Texture names from a previous context are not valid in this one.
        textures.fill(0)
    }

    /**
     * Calculates a direction from the camera to the given [x, y] pixel of the current
     * photo. The pixel is measured in pixels and the direction is expressed as a point on
     * the sphere of radius 2, transformed by the model matrix.
     */
    fun pixelToDirection(x: Int, y: Int): FloatArray? {
        val width = source?.photo?.width
        val height = source?.photo?.height
        if (width != null && height != null) {
            // x = width / 4 maps to angle 0. With width 4000 and x = 3000, alpha = 2π · 2000/4000
            // = π. x = 0 gives −π/2, which is wrapped to 3π/2.
            var alpha = (2.0 * Math.PI) * ((x.toDouble() - width / 4.0) / width)
            // Keep the horizontal angle within [0, 2 * PI]
            if (alpha < 0)
                alpha += 2.0 * Math.PI
            if (alpha > 2.0 * Math.PI)
                alpha -= 2.0 * Math.PI
            // beta runs from −π/2 at the top row to π/2 at the bottom row, so y = 0 gives a
            // direction of (0, 2, 0). The factor 2 matches the sphere radius.
            val beta = Math.PI * (y.toFloat() / height - 0.5F)

            // Wee howl bit to account for the flipping of the texture
            val direction = floatArrayOf(
                (2.0F * (cos(abs(beta)) * sin(alpha))).toFloat(),
                (-2.0F * sin(beta)).toFloat(),
                (-2.0F * (cos(abs(beta)) * cos(alpha))).toFloat(), 1.0F
            )

            val projection = FloatArray(4)
            Matrix.multiplyMV(projection, 0, modelMatrix, 0, direction, 0)
            return projection
        }
        return null
    }


    /**
     * Calculates the UV coordinates for the given [x, y] pixel of the current photo.
     */
    fun pixelToUv(location: IntArray): FloatArray? {
        val width = source?.photo?.width
        val height = source?.photo?.height
        return if (width != null && height != null)
            floatArrayOf(location[0].toFloat() / width, location[1].toFloat() / height)
        else
            null
    }

    /**
     * Calculates the pixel of the current photo shown at the given screen position.
     */
    fun screenToPixel(x: Float, y: Float): IntArray? {

        val tempMatrix = FloatArray(16)
        // Invert the projection matrix
        Matrix.invertM(tempMatrix, 0, projectionMatrix, 0)

        val pointerScreenVec = FloatArray(4)
        // Maps screen pixels to normalised device coordinates in [−1, 1]. y is negated because
        // screen y grows downward. z = 1 picks the far plane.
        pointerScreenVec[0] = (x / viewport[0] - 0.5F) * 2F
        pointerScreenVec[1] = (y / viewport[1] - 0.5F) * -2F
        pointerScreenVec[2] = 1F
        pointerScreenVec[3] = 1F

        val pointerCamVec = FloatArray(4)
        Matrix.multiplyMV(
            pointerCamVec,
            0,
            tempMatrix,
            0,
            pointerScreenVec,
            0
        )

        val pointerModelVec = FloatArray(4)
        val pointerWorldVec = FloatArray(4)

        Matrix.invertM(tempMatrix, 0, viewMatrix, 0)
        Matrix.multiplyMV(
            pointerWorldVec,
            0,
            tempMatrix,
            0,
            pointerCamVec,
            0
        )

        Matrix.invertM(tempMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMV(
            pointerModelVec,
            0,
            tempMatrix,
            0,
            pointerWorldVec,
            0
        )

        // The eye is at the origin and the model matrix only rotates, so normalising keeps the
        // direction and the w component need not be divided out. A zero length here gives NaN.
        val length = Math.sqrt(
            Math.pow(pointerModelVec[0].toDouble(), 2.0) +
                    Math.pow(pointerModelVec[1].toDouble(), 2.0) +
                    Math.pow(pointerModelVec[2].toDouble(), 2.0)
        ).toFloat()

        pointerModelVec[0] /= length
        pointerModelVec[1] /= length
        pointerModelVec[2] /= length

        val beta = asin(pointerModelVec[1].toDouble())
        // atan2 returns a value in [−π, π], so adding π puts alpha in [0, 2π].
        val alpha = atan2(pointerModelVec[2].toDouble(), pointerModelVec[0].toDouble()) + Math.PI

        val width = source?.photo?.width
        val height = source?.photo?.height

        if (width != null && height != null) {
            // i runs from 0 to width: with width 4000 and alpha = π, i = 2000. width / 2 is
            // integer division.
            val i = (width / 2 * (alpha / Math.PI)).toInt()

            // beta = −π/2 gives j = height, and beta = π/2 gives j = 0.
            val j = height - (height * (beta + (Math.PI * 0.5)) / Math.PI).toInt()

            return intArrayOf(i, j)
        }

        return null
    }

    /**
     * Calculates the pixel coordinates of the given [u,v] UV coordinates of the current photo.
     */
    fun uvToPixel(location: FloatArray): IntArray? {
        val width = source?.photo?.width
        val height = source?.photo?.height
        return if (width != null && height != null)
            intArrayOf((location[0] * width).toInt(), (location[1] * height).toInt())
        else
            null
    }

    /**
     * Updates the parameters that control the rotation of the current visualization.
     */
    fun rotate(deltaYaw: Float, deltaPitch: Float) {
        yaw += deltaYaw
        pitch += deltaPitch

        // Pitch is limited to ±π/2 so the view cannot pass over the pole. Yaw is not limited
        // because sin and cos repeat.
        if (pitch > Math.PI / 2)
            pitch = (Math.PI / 2)

        if (pitch < -Math.PI / 2)
            pitch = -(Math.PI / 2)
    }

    override fun onSurfaceDestroyed(gl: GL10?) {
        // Setting source also marks the textures dirty, so they are uploaded again once a new
        // surface and source are present.
        source = null
    }

}
