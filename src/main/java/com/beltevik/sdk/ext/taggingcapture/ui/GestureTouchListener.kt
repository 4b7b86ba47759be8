package com.beltevik.sdk.ext.taggingcapture.ui

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * OnTouchListener that forwards touches to a gesture detector.
 */
internal class GestureTouchListener(
  private val detector: GestureDetector
) : View.OnTouchListener {
  /**
   * The touch counts as consumed only when the detector handles it.
   */
  override fun onTouch(v: View, event: MotionEvent): Boolean = detector.onTouchEvent(event)
}
