/*
 * Stateless helpers for a photo view that read a touch action's pointer index, require strictly
 * rising zoom levels and vet an image view's scale type.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal.photoview

import android.view.MotionEvent
import android.widget.ImageView
import android.widget.ImageView.ScaleType

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal object PhotoViewUtil {
  /**
   * Kotlin infix calls bind left to right, so masking happens before shifting: 0x0105 becomes
   * 0x0100, then shr 8 gives pointer index 1.
   */
  internal fun getPointerIndex(action: Int): Int {
    return action and MotionEvent.ACTION_POINTER_INDEX_MASK shr MotionEvent.ACTION_POINTER_INDEX_SHIFT
  }

  internal fun validateZoomLevels(minZoom: Float, midZoom: Float, maxZoom: Float) {
    require(minZoom < midZoom) { "Minimum zoom has to be less than Medium zoom. Call setMinimumZoom() with a more appropriate value" }
    require(midZoom < maxZoom) { "Medium zoom has to be less than Maximum zoom. Call setMaximumZoom() with a more appropriate value" }
  }

  /**
   * Null gives false, MATRIX throws instead, and any other scale type gives true.
   */
  internal fun isSupportedScaleType(scaleType: ScaleType?): Boolean {
    if (scaleType == null) {
      return false
    }
    return when (scaleType) {
      ScaleType.MATRIX -> throw IllegalStateException("Matrix scale type is not supported")
      else -> true
    }
  }

  internal fun hasDrawable(imageView: ImageView): Boolean {
    return imageView.drawable != null
  }
}
