package com.beltevik.sdk.ext.taggingviewer.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.beltevik.sdk.common.rendering.AutoFitMode
import com.beltevik.sdk.viewer.view.FyuseView
import proguard.KeepName

/**
 * Extension of [FyuseView] that is preconfigured for tagging ([Tag2])
 */
@KeepName
class TaggableRemoteFyuseView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FyuseView(context, attrs, false, true) {


  /**
   * When set, it sees every touch event before the view does.
   */
  private var customTouchListener: View.OnTouchListener? = null

   @SuppressLint("ClickableViewAccessibility")
   override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
     // Events consumed by the custom listener are not passed on to the view
     var handled = customTouchListener?.onTouch(this, ev) ?: false
     // A consumed event never reaches super, so the base view does not see it, and true is
     // reported to the parent.
     if (handled) {
       return true
     }
     handled = super.dispatchTouchEvent(ev)
     return handled
   }


  /**
   * Re-measures at the current size with EXACTLY specs and lays out at the same bounds, so the
   * size never changes.
   */
  private val layoutAction : () -> Unit = {
    measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    layout(left, top, right, bottom)
  }

  init {
    setEnforceAspectRatio(false)
    setAutoFitting(AutoFitMode.ZOOM_TO_FIT)

    // Will allow tilt-rotation for the image
    setRotateWithGravity(true)
    // Adds tags
    setTagProducer(TagOverlayFactory)

    setTagsEnabled(true)
    setTagClicksEnabled(true)
  }

  /**
   * The posted pass runs on a later turn of the message loop, after this request has been made.
   */
  override fun requestLayout() {
    super.requestLayout()
    // Force a measure and layout pass after each layout request
    post(layoutAction?.let { LayoutRunnable(it) })
  }

  /**
   * A listener that returns true keeps that event away from this view.
   */
  fun setCustomTouchListener(touchListener: View.OnTouchListener) {
    customTouchListener = touchListener
  }

}
