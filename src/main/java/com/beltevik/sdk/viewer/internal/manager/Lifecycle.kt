package com.beltevik.sdk.viewer.internal.manager

import androidx.annotation.RestrictTo
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.Collections
import java.util.WeakHashMap

/**
 * The lifecycle that a RequestManager follows: an activity's (through its LifecycleOwner) or, for
 * any other context, the application's, which is started and never ends.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class Lifecycle(owner: LifecycleOwner?) {

  private val listeners = Collections.newSetFromMap(WeakHashMap<LifecycleListener, Boolean>())
  private var started = owner == null
  private var destroyed = false

  init {
    owner?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
      override fun onStart(owner: LifecycleOwner) {
        started = true
        listeners.toList().forEach { it.onStart() }
      }

      override fun onStop(owner: LifecycleOwner) {
        started = false
        listeners.toList().forEach { it.onStop() }
      }

      override fun onDestroy(owner: LifecycleOwner) {
        destroyed = true
        listeners.toList().forEach { it.onDestroy() }
      }
    })
  }

  /** A new listener is brought up to the current state at once. */
  fun addListener(listener: LifecycleListener) {
    listeners.add(listener)
    when {
      destroyed -> listener.onDestroy()
      started -> listener.onStart()
      else -> listener.onStop()
    }
  }

  fun removeListener(listener: LifecycleListener) {
    listeners.remove(listener)
  }
}
