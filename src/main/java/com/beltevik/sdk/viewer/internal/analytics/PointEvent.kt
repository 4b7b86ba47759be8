package com.beltevik.sdk.viewer.internal.analytics

import androidx.annotation.RestrictTo

/**
 * Event describing a frame, a timestamp and an x/y point
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class PointEvent(frame: Int, timestamp: Int,val pointX: Float,val pointY: Float) : FrameEvent(frame, timestamp)
