package com.beltevik.sdk.viewer.internal.manager

import androidx.annotation.RestrictTo
import com.beltevik.sdk.viewer.internal.requests.Request
import java.util.Collections
import java.util.WeakHashMap

/**
 * Runs, pauses, resumes and clears the requests of one RequestManager. Paused requests wait in
 * pendingRequests until resumed.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class RequestTracker {
  private val requests = Collections.newSetFromMap(WeakHashMap<Request, Boolean>())
  private val pendingRequests = mutableListOf<Request>()
  var isPaused = false
    private set

  /** Runs the request, or keeps it for later while paused. */
  fun runRequest(request: Request) {
    requests.add(request)
    if (!isPaused) {
      request.begin()
    } else {
      request.clear()
      pendingRequests.add(request)
    }
  }

  /** Stops tracking the request and clears it; false if it was not tracked. */
  fun clearAndRemove(request: Request?): Boolean {
    if (request == null) {
      return true
    }
    val removed = requests.remove(request) or pendingRequests.remove(request)
    if (removed) {
      request.clear()
    }
    return removed
  }

  /** Pauses the running requests. */
  fun pauseRequests() {
    isPaused = true
    for (request in requests.toList()) {
      if (request.isRunning()) {
        request.pause()
        pendingRequests.add(request)
      }
    }
  }

  /** Starts the requests that are not complete nor running. */
  fun resumeRequests() {
    isPaused = false
    for (request in requests.toList()) {
      if (!request.isComplete() && !request.isRunning()) {
        request.begin()
      }
    }
    pendingRequests.clear()
  }

  /** Clears every request. */
  fun clearRequests() {
    for (request in requests.toList()) {
      clearAndRemove(request)
    }
    pendingRequests.clear()
  }
}
