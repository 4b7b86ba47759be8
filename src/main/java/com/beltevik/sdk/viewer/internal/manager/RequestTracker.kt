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
  private var isPaused = false

  /** Runs the request, or keeps it for later while paused. */
  fun c(request: Request) {
    requests.add(request)
    if (!isPaused) {
      request.begin()
    } else {
      request.clear()
      pendingRequests.add(request)
    }
  }

  /** Stops tracking the request and clears it; false if it was not tracked. */
  fun b(request: Request?): Boolean {
    if (request == null) {
      return true
    }
    val removed = requests.remove(request) or pendingRequests.remove(request)
    if (removed) {
      request.clear()
    }
    return removed
  }

  /** Whether the requests are paused. */
  fun b(): Boolean = isPaused

  /** Pauses the running requests. */
  fun c() {
    isPaused = true
    for (request in requests.toList()) {
      if (request.isRunning()) {
        request.pause()
        pendingRequests.add(request)
      }
    }
  }

  /** Starts the requests that are not complete nor running. */
  fun e() {
    isPaused = false
    for (request in requests.toList()) {
      if (!request.isComplete() && !request.isRunning()) {
        request.begin()
      }
    }
    pendingRequests.clear()
  }

  /** Clears every request. */
  fun a() {
    for (request in requests.toList()) {
      b(request)
    }
    pendingRequests.clear()
  }
}
