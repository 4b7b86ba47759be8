/*
 * Adapts the DisplayMapBackend calls onto a native DisplayMap, passing each swipe, rotation and
 * acceleration projection straight through. The companion's init block loads the native library
 * once, when the class is first initialized, before any DisplayMap can be built. initialize must
 * run before any other method, because displayMap is lateinit and any earlier call throws
 * UninitializedPropertyAccessException.
 */
package com.beltevik.sdk.viewer.view

import com.beltevik.sdk.common.ext.util.NativeLoader
import com.beltevik.sdk.viewer.internal.view.DisplayMapBackend

import beltevik.vislib.DisplayMap

import proguard.KeepNative

@KeepNative
class NativeDisplayMap : DisplayMapBackend {
    private lateinit var displayMap: DisplayMap

    override fun projectSwipe(dx: Double, dy: Double) = displayMap.locationFromSwipe(dx, dy)
    override fun projectQuaternion(
        qx: Double,
        qy: Double,
        qz: Double,
        qw: Double,
        viewRotation: Int
    ) = displayMap.locationFromRotation(qx, qy, qz, qw, viewRotation)

    override fun projectVector(
        dx: Double,
        dy: Double,
        dz: Double,
        viewRotation: Int
    ) = displayMap.locationFromAcceleration(dx, dy, dz, viewRotation)

    override fun setSwipeMultiplier(swipeMultiplier: Double) = displayMap.setSwipeMultiplier(swipeMultiplier)
    override fun initialize(
        initialFrame: Double,
        swipeDirectionX: Double,
        swipeDirectionY: Double,
        startFrame: Int,
        endFrame: Int,
        loopClosed: Boolean,
        curvature: Float
    ) {
        // Each call builds a new DisplayMap, so calling initialize again discards the earlier map
        // and whatever state it held.
        displayMap = DisplayMap(
            initialFrame,
            swipeDirectionX,
            swipeDirectionY,
            startFrame,
            endFrame,
            loopClosed,
            curvature
        )
    }

    override fun setLoopClosed(loopClosed: Boolean) = displayMap.setLoopClosed(loopClosed)

    companion object {
        init {
            NativeLoader.load()
        }
    }
}
