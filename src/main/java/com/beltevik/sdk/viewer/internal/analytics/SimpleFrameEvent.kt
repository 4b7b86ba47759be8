package com.beltevik.sdk.viewer.internal.analytics

import androidx.annotation.RestrictTo

/**
 * Basic event describing a frame and a timestamp and nothing else
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class SimpleFrameEvent (frameIndex:Int, timestamp:Int) : FrameEvent(frameIndex, timestamp)
