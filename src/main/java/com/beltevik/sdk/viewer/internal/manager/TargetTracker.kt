package com.beltevik.sdk.viewer.internal.manager

import androidx.annotation.RestrictTo
import com.beltevik.sdk.viewer.internal.request.target.Target
import java.util.Collections
import java.util.WeakHashMap

/** The targets of one RequestManager, told about its lifecycle. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class TargetTracker : LifecycleListener {
  private val targets = Collections.newSetFromMap(WeakHashMap<Target<*>, Boolean>())

  fun a(target: Target<*>) {
    targets.add(target)
  }

  fun b(target: Target<*>) {
    targets.remove(target)
  }

  /** Forgets the targets that wrap the given object (a view, a file). */
  fun a(wrapped: Any?) {
    if (wrapped != null) {
      targets.removeAll { it.wrappedObject == wrapped }
    }
  }

  fun b(): List<Target<*>> = targets.toList()

  fun a() {
    targets.clear()
  }

  override fun onStart() {
    b().forEach { it.onStart() }
  }

  override fun onStop() {
    b().forEach { it.onStop() }
  }

  override fun onDestroy() {
    b().forEach { it.onDestroy() }
  }
}
