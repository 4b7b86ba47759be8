/*
 * Adapts the native FrameBlender to IFrameBlender by casting the untyped transform arguments to
 * TransformationParameters before forwarding; any other type throws ClassCastException.
 */
package com.beltevik.sdk.viewer.ext.view

import androidx.annotation.Keep
import com.beltevik.sdk.common.internal.IFrameBlender
import beltevik.vislib.FrameBlender
import beltevik.vislib.TransformationParameters

@Keep
class FrameBlenderImpl : FrameBlender(), IFrameBlender {


  override fun queryBlendingInfoForFrameId(id: Float, frame_id0: IntArray, alpha0: FloatArray, transform0: Any, frame_id1: IntArray, alpha1: FloatArray, transform1: Any): Boolean {
    return super.queryBlendingInfo(id, frame_id0, alpha0, transform0 as TransformationParameters, frame_id1, alpha1, transform1 as TransformationParameters)
  }

}
