/*
 * Implements FrameBlending.Blender over an IFrameBlender. Either loadTweeningFile builds a
 * FrameBlenderImpl or attachFrameBlender installs one, and then getBlendingInfo queries it per
 * fractional frame. Each hit yields two frames with alphas and transforms converted to
 * AffineMatrix. Because frameBlender is lateinit, a setup must succeed before querying.
 */
package com.beltevik.sdk.viewer.ext.view

import com.beltevik.sdk.common.ext.util.NativeLoader
import com.beltevik.sdk.common.internal.IFrameBlender
import com.beltevik.sdk.common.internal.Magic
import com.beltevik.sdk.common.internal.opengl.MatrixUtils.AffineMatrix
import com.beltevik.sdk.viewer.internal.view.FrameBlending
import beltevik.vislib.TransformationParameters
import java.io.File
import proguard.KeepNative

@KeepNative
class NativeFrameBlender : FrameBlending.Blender {

  companion object {

    init {
      NativeLoader.load()
    }

    // Copies the affine entries of the CV transform into a matrix
    private fun toGlTransform(transform: TransformationParameters): AffineMatrix {
      val af = AffineMatrix()

      // values() is read as a row-major 2x3 matrix: indices 0, 1 and 2 give m00, m01 and tx, and
      // indices 3, 4 and 5 give m10, m11 and ty.
      var cvtransform = transform.getTransformForParameters()
      af.m00 = cvtransform.values().get(0)
      af.m10 = cvtransform.values().get(3)
      af.tx = cvtransform.values().get(2)

      af.m01 = cvtransform.values().get(1)
      af.m11 = cvtransform.values().get(4)
      af.ty = cvtransform.values().get(5)

      return af
    }

  }

  private lateinit var frameBlender: IFrameBlender

  override fun getBlendingInfo(frameNum: Float): FrameBlending.BlendingInfo? {
    val frameId0 = IntArray(1)
    val alpha0 = FloatArray(1)
    val transform0 = TransformationParameters()

    val frameId1 = IntArray(1)
    val alpha1 = FloatArray(1)
    val transform1 = TransformationParameters()

    // The single-element arrays act as out-parameters that the native query fills in.
    val contains = frameBlender.queryBlendingInfoForFrameId(frameNum, frameId0, alpha0, transform0, frameId1, alpha1, transform1)

    if (contains) {
      val blendingInfo = FrameBlending.BlendingInfo()
      blendingInfo.frameId0 = frameId0[0]
      blendingInfo.alpha0 = alpha0[0]
      blendingInfo.transform0 = toGlTransform(transform0)
      blendingInfo.frameId1 = frameId1[0]
      blendingInfo.alpha1 = alpha1[0]
      blendingInfo.transform1 = toGlTransform(transform1)

      return blendingInfo
    }

    return null
  }

  override fun attachFrameBlender(frameBlender: IFrameBlender, magic: Magic) {
    // Non-positive sizes leave frameBlender untouched, so getBlendingInfo throws unless
    // loadTweeningFile set one.
    if (magic.cameraWidth <= 0 || magic.cameraHeight <= 0 || magic.width <= 0 || magic.height <= 0) {
      return
    }

    this.frameBlender = frameBlender
    frameBlender.setSizes(magic.cameraWidth, magic.cameraHeight, magic.width, magic.height, magic.globalScale)
  }

  override fun loadTweeningFile(tweeningFile: File, magic: Magic) {
    if (!tweeningFile.exists()) {
      return
    }

    frameBlender = FrameBlenderImpl()
    // frameBlender is replaced even if this setup returns false; the offset and loop settings are
    // applied only on success.
    if (frameBlender.setTweeningFileAndSizes(tweeningFile.absolutePath,
            magic.cameraWidth, magic.cameraHeight, magic.width, magic.height, magic.globalScale)) {
      frameBlender.setIndexingOffset(magic.stabilizationDataFrameOffset)
      frameBlender.setLoopClosed(magic.isLoopClosed, magic.startFrame, magic.endFrame)
    }
  }

}
