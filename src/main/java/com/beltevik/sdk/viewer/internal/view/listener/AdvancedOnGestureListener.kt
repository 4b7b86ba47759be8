package com.beltevik.sdk.viewer.internal.view.listener

import android.view.GestureDetector
import android.view.MotionEvent

import proguard.KeepLib

/**
 * Touch event listener, that handles detecting extra events.
 */
@KeepLib
open class AdvancedOnGestureListener : GestureDetector.SimpleOnGestureListener() {

    /**
     * No-op by default, so subclasses override it only when they need it.
     */
    open fun onUp(e: MotionEvent) {
    }
}
