/*
 * Frame event with a scale factor and focal point, encoded by serializeSessions.
 */
package com.beltevik.sdk.viewer.internal.analytics

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
class ScaleEvent(frame: Int, timestamp: Int, val scale: Float, val pointX: Float, val pointY: Float):
        FrameEvent(frame, timestamp)
