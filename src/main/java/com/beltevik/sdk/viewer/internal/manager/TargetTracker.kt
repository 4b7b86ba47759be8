package com.beltevik.sdk.viewer.internal.manager

import androidx.annotation.RestrictTo
import com.beltevik.sdk.viewer.internal.request.target.Target
import java.util.Collections
import java.util.WeakHashMap

/** The targets of one RequestManager, told about its lifecycle. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class TargetTracker : LifecycleListener {
  private val targets = Collections.newSetFromMap(WeakHashMap<Target<*>, Boolean>())

  fun track(target: Target<*>) {
    targets.add(target)
  }

  fun untrack(target: Target<*>) {
    targets.remove(target)
  }

  /** Forgets the targets that wrap the given object (a view, a file). */
  fun untrackWrapping(wrapped: Any?) {
    if (wrapped != null) {
      targets.removeAll { it.wrappedObject == wrapped }
    }
  }

  fun getAll(): List<Target<*>> = targets.toList()

  fun clear() {
    targets.clear()
  }

  override fun onStart() {
    getAll().forEach { it.onStart() }
  }

  override fun onStop() {
    getAll().forEach { it.onStop() }
  }

  override fun onDestroy() {
    getAll().forEach { it.onDestroy() }
  }
}
