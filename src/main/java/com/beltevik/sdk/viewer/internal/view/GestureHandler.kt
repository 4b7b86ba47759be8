/*
 * Passes touch events through a platform GestureDetector to a replaceable
 * AdvancedOnGestureListener. attachTo builds the detector with an inner listener. Each callback of
 * that inner listener goes to the current listener when one is set, and otherwise to the base
 * class, so listener can be set or swapped after attaching. handleTouch does nothing until
 * attachTo has run. UP and CANCEL events that the detector leaves unconsumed are passed straight
 * to the listener's onUp.
 */
package com.beltevik.sdk.viewer.internal.view

import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import com.beltevik.sdk.viewer.internal.view.listener.AdvancedOnGestureListener
import com.beltevik.sdk.viewer.view.FyuseView

open class GestureHandler {

    private var gestureDetector: GestureDetector? = null

    var listener: AdvancedOnGestureListener? = null

    fun handleTouch(ev: MotionEvent) {
        // With a null detector the comparison with false fails, so no event is handled before
        // attachTo. The listener gets onUp only when the detector returns false for an UP or
        // CANCEL event; a consumed UP does not reach it here.
        if (gestureDetector?.onTouchEvent(ev) == false) {
            if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) {
                listener?.onUp(ev)
            }
        }
    }

    fun attachTo(fyuseView: FyuseView) {
        // Calling this again replaces the detector. The inner listener reads listener at each
        // callback and keeps no state of its own.
        gestureDetector = GestureDetector(fyuseView.context, object : AdvancedOnGestureListener() {

            override fun onContextClick(e: MotionEvent): Boolean {
                // Context clicks are passed on only on API 23 and above; below that they return
                // false, meaning not handled.
                if (Build.VERSION.SDK_INT >= 23) {
                    listener?.let {
                        return it.onContextClick(e)
                    }
                    return super.onContextClick(e)
                }
                return false
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                // Every callback follows this pattern: the current listener's result is used, and
                // the base class answers only when listener is null.
                listener?.let {
                    return it.onDoubleTap(e)
                }
                return super.onDoubleTap(e)
            }

            override fun onDoubleTapEvent(e: MotionEvent): Boolean {
                listener?.let {
                    return it.onDoubleTapEvent(e)
                }
                return super.onDoubleTapEvent(e)
            }

            override fun onDown(e: MotionEvent): Boolean {
                listener?.let {
                    return it.onDown(e)
                }
                return super.onDown(e)
            }

            override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                listener?.let {
                    return it.onFling(e1, e2, velocityX, velocityY)
                }
                return super.onFling(e1, e2, velocityX, velocityY)
            }

            override fun onLongPress(e: MotionEvent) {
                listener?.let {
                    // In callbacks that return Unit, the return only exits after passing the event
                    // on, so the base implementation runs only when no listener is set.
                    return it.onLongPress(e)
                }
                return super.onLongPress(e)
            }

            override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                listener?.let {
                    return it.onScroll(e1, e2, distanceX, distanceY)
                }
                return super.onScroll(e1, e2, distanceX, distanceY)
            }

            override fun onShowPress(e: MotionEvent) {
                listener?.let {
                    return it.onShowPress(e)
                }
                return super.onShowPress(e)
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                listener?.let {
                    return it.onSingleTapConfirmed(e)
                }
                return super.onSingleTapConfirmed(e)
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                listener?.let {
                    return it.onSingleTapUp(e)
                }
                return super.onSingleTapUp(e)
            }

            override fun onUp(e: MotionEvent) {
                listener?.let {
                    return it.onUp(e)
                }
                return super.onUp(e)
            }
        })
    }
}
