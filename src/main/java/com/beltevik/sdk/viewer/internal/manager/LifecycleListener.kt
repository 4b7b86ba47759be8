package com.beltevik.sdk.viewer.internal.manager

import androidx.annotation.RestrictTo

/** Told when the activity (or the application) that owns the requests starts, stops or ends. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface LifecycleListener {
  fun onStart()
  fun onStop()
  fun onDestroy()
}
