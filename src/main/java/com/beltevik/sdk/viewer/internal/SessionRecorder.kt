package com.beltevik.sdk.viewer.internal

import androidx.annotation.RestrictTo
import com.beltevik.sdk.viewer.internal.analytics.TiltsCollector
import com.beltevik.sdk.viewer.internal.analytics.TiltsCounter

/**
 * Counts the tilts of the fyuse on display: each move to another frame is one tilt. stop flushes
 * the count.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class SessionRecorder {
  private var counter: TiltsCounter? = null
  private var lastFrame = -1

  fun start(fyuseId: String) {
    if (counter?.uid != fyuseId) {
      stop()
      counter = TiltsCollector.getCounter(fyuseId)
    }
  }

  fun record(frameIndex: Int, frameCount: Int) {
    val counter = counter ?: return
    if (frameCount > 1 && lastFrame != -1 && frameIndex != lastFrame) {
      counter.increment()
    }
    lastFrame = frameIndex
  }

  fun stop() {
    counter?.let { TiltsCollector.flushCounter(it) }
    counter = null
    lastFrame = -1
  }
}
