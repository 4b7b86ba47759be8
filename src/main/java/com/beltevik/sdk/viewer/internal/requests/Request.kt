package com.beltevik.sdk.viewer.internal.requests

import androidx.annotation.RestrictTo

/** One load of a model into a target, started, paused and cleared by the RequestTracker. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface Request {
  fun begin()
  fun pause()
  fun clear()
  fun isRunning(): Boolean
  fun isComplete(): Boolean
}
