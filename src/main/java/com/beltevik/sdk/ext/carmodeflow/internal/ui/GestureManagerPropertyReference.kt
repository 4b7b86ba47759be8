/*
 * Exposes a PlaceInteriorTagFragment's gestureDetector as a mutable property reference, so generic
 * property-reference code can read and write it through get and set.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.view.GestureDetector
import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable reference to the gestureDetector property of a PlaceInteriorTagFragment. */
internal class GestureManagerPropertyReference(fragment: PlaceInteriorTagFragment) :
    MutablePropertyReference0Impl(fragment, PlaceInteriorTagFragment::class.java,
        "gestureDetector", "getGestureDetector()Landroid/view/GestureDetector;", 0) {
    override fun get(): Any? = (receiver as PlaceInteriorTagFragment).gestureDetector

    /**
     * The cast accepts null, so set(null) clears the detector, while a value of any other type
     * throws ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as PlaceInteriorTagFragment).gestureDetector = value as GestureDetector?
    }
}
