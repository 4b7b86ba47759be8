/*
 * Draws a mesh overlay for individual frames through a MeshView. The mesh data comes from a
 * MeshRendering opened on the magic path of the working directory. Calls made on the UI thread
 * queue drawing on the view. complete() sets a shared flag that stops further drawing and hides
 * the view.
 */
package com.beltevik.sdk.viewer.ext.localfyuse.internal

import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.View
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import com.beltevik.sdk.common.ext.internal.FyuseDataUtil
import com.beltevik.sdk.viewer.ext.localfyuse.internal.mesh.MeshView
import beltevik.vislib.Fyuse
import beltevik.vislib.MeshRendering
import java.io.File
import proguard.KeepPublic

@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepPublic
class MeshRenderer(
    private val meshView: MeshView, fyuseClass: Fyuse, workingDir: File
) {
    private val meshRendering: MeshRendering
    private var processComplete = false

    init {
        meshView.setGravityX(fyuseClass.getGravityX().toInt())
        meshView.setFrontCamera(fyuseClass.isFrontCamera())
        val currentPath = FyuseDataUtil.getIsdMagicPath(workingDir.path)
        meshRendering = MeshRendering(currentPath)
    }

    fun complete(){
        processComplete = true
        meshView.visibility = View.GONE
    }

    @UiThread
    fun renderMeshOntoBitmap(frameIndex: Int, bitmap: Bitmap?, matrix: Matrix?) {
        // Nothing is queued once processing is complete, or when either the bitmap or the matrix
        // is missing.
        if (bitmap != null && matrix != null && !processComplete) {
            val runnable = Runnable {
                // The flag is checked again because complete() may run between posting and
                // execution.
                if (processComplete) {
                    return@Runnable
                }
                // The mesh is looked up one index lower than the frame index given; for example,
                // frame 5 reads mesh data for index 4.
                val meshData = meshRendering.computeMeshDataForFrameIndex(frameIndex - 1)
                val edgePairIndices = meshData.edge_pair_indices
                val meshPointCoordinates = meshData.mesh_point_coordinates
                meshView.drawMesh(bitmap, edgePairIndices, meshPointCoordinates, matrix)
            }
            meshView.post(runnable)
        }
    }
}
