/*
 * Contract for receiving motion packets, which may be null, from the motion pipeline.
 */
package com.beltevik.sdk.viewer.internal

import androidx.annotation.RestrictTo

import com.beltevik.sdk.viewer.internal.motion.MotionData

@RestrictTo(RestrictTo.Scope.LIBRARY)
interface MotionListener {
  fun onMotionPacket(motionPacket: MotionData?)
}
