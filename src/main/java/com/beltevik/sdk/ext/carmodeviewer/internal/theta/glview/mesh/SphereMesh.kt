/*
 * Builds a textured UV sphere hemisphere as a set of latitude bands, each held as its own pair of
 * direct float buffers (positions and texture coordinates), and draws each band as one GL triangle
 * strip. The constructor generates every band up front. draw() then binds each band's buffers to
 * the caller's attribute handles in turn and issues one glDrawArrays per band, so the geometry
 * never changes after construction.
 */
package com.beltevik.sdk.ext.carmodeviewer.internal.theta.glview.mesh

import android.opengl.GLES20
import androidx.annotation.RestrictTo
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.sin

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class SphereMesh {
    /**
     * One buffer per latitude band, indexed in step with vertexCoord; each holds two floats (u, v)
     * per vertex.
     */
    private val texCoord: ArrayList<FloatBuffer> = ArrayList()
    /**
     * One buffer per latitude band; each holds three floats (x, y, z) per vertex, alternating
     * south and north edge points.
     */
    private val vertexCoord: ArrayList<FloatBuffer> = ArrayList()
    /**
     * Vertices drawn per strip: two per longitude step over divide/2 + 1 steps, e.g. divide = 4
     * gives 6.
     */
    private var vertexCnt = 0
    private var stripCnt = 0

    private constructor() {}

    constructor(radius: Float, divide: Int, eastSide: Boolean) : this() {
        // divide must be positive and even because both latitude and longitude take divide / 2
        // steps of 2π/divide, which together span π.
        if (radius <= 0 || divide <= 0 || divide % 2 != 0) {
            throw IllegalArgumentException()
        }
        stripCnt = divide / 2
        vertexCnt = (divide / 2 + 1) * 2

        // Latitude starts at the north pole (PI/2) and steps down towards the south pole
        val phiStart = Math.PI / 2f.toDouble()
        // eastSide true sweeps longitude from 0 down to -π, and false sweeps it from π down to 0,
        // so the two settings cover opposite hemispheres.
        val east = if (eastSide) 0.0 else Math.PI
        // With divide = 4 there are two bands: band 0 spans phi π/2 to 0, and band 1 spans 0 to
        // -π/2.
        for (strip in 0 until divide / 2) {
            var d = strip.toDouble()
            val phi = (phiStart - d * (2.0 * Math.PI) / divide).toFloat()  // North start point
            d = (strip + 1).toDouble()
            val phiNext = (phiStart - d * (2.0 * Math.PI) / divide).toFloat()  // South end point
            // latitude band
            val verts = FloatArray(6 + divide * 6)
            val texCoords = FloatArray(4 + divide * 4)
            // Only half a turn of longitude is generated, i.e. one hemisphere
            for (idx in 0..divide / 2) {
                val theta0: Float = (east - idx * (2.0 * Math.PI) / divide).toFloat()       // East start point
                // Each longitude step emits the southern (phiNext) point first and then the
                // northern (phi) point, so the strip zig-zags between the band's two edges.
                verts[6 * idx + 0] = radius * (cos(phiNext.toDouble()) * cos(theta0.toDouble())).toFloat()
                verts[6 * idx + 1] = radius * sin(phiNext.toDouble()).toFloat()
                verts[6 * idx + 2] = radius * (cos(phiNext.toDouble()) * sin(theta0.toDouble())).toFloat()
                // u runs from 1 to 0 across the half-turn, e.g. divide = 4 gives 1, 0.5, 0 for idx
                // 0, 1, 2.
                texCoords[4 * idx + 0] = (1.0f - 2f * idx / divide)
                // v grows southwards: band 0 with divide = 4 maps its southern edge to 0.5 and its
                // northern edge to 0.
                texCoords[4 * idx + 1] = (2f * (strip + 1) / divide)
                val theta = theta0.toDouble()
                verts[6 * idx + 3] = radius * (cos(phi.toDouble()) * cos(theta)).toFloat()
                verts[6 * idx + 4] = radius * sin(phi.toDouble()).toFloat()
                verts[6 * idx + 5] = radius * (cos(phi.toDouble()) * sin(theta)).toFloat()
                texCoords[4 * idx + 2] = (1.0f - 2f * idx / divide)
                texCoords[4 * idx + 3] = (2f * strip / divide)
            }
            vertexCoord.add(toFloatBuffer(verts))
            texCoord.add(toFloatBuffer(texCoords))
        }
    }

    private fun toFloatBuffer(array: FloatArray): FloatBuffer {
        val byteBuf = ByteBuffer.allocateDirect(array.size * 32)
        // Native byte order is needed for GL to read the floats correctly from the direct buffer.
        byteBuf.order(ByteOrder.nativeOrder())
        val floatBuf = byteBuf.asFloatBuffer()
        floatBuf.put(array)
        // Rewinding lets glVertexAttribPointer read from the first float.
        floatBuf.position(0)
        return floatBuf
    }

    /**
     * The handles are vertex attribute locations; both arrays are disabled again after the last
     * band is drawn.
     */
    fun draw(mPositionHandle: Int, mUVHandle: Int) {
        GLES20.glEnableVertexAttribArray(mPositionHandle)
        GLES20.glEnableVertexAttribArray(mUVHandle)
        for (i in 0 until stripCnt) {
            GLES20.glVertexAttribPointer(mPositionHandle, cOORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false,
                VERTEX_STRIDE_BYTES, vertexCoord[i])
            GLES20.glVertexAttribPointer(mUVHandle, cOORDS_PER_TEXCOORD,
                GLES20.GL_FLOAT, false,
                TEXCOORD_STRIDE_BYTES, texCoord[i])
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCnt)
        }
        GLES20.glDisableVertexAttribArray(mPositionHandle)
        GLES20.glDisableVertexAttribArray(mUVHandle)
    }

    companion object {
        private const val cOORDS_PER_VERTEX = 3
        /**
         * Tightly packed stride: 3 floats × 4 bytes = 12.
         */
        private const val VERTEX_STRIDE_BYTES = cOORDS_PER_VERTEX * 4
        private const val cOORDS_PER_TEXCOORD = 2
        private const val TEXCOORD_STRIDE_BYTES = cOORDS_PER_TEXCOORD * 4
    }
}
