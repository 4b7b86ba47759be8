/*
 * Mirrors a source Lifecycle into its own LifecycleRegistry so this object can act as a
 * LifecycleOwner. One observer forwards every source event to the registry. A second observer
 * watches the registry and, on ON_DESTROY, detaches both observers.
 */
package com.beltevik.sdk.camerax.internal.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import java.lang.ref.WeakReference

/**
 * Relays the events of the given [Lifecycle] to [registry] until the registry is destroyed.
 */
class LifecycleRelay(lifecycle: Lifecycle): LifecycleOwner {
  var registry: LifecycleRegistry = LifecycleRegistry(this)
  private val lifecycleRef: WeakReference<Lifecycle>
  private val registryRef: WeakReference<LifecycleRegistry>
  override fun getLifecycle(): Lifecycle = registry

  private val sourceObserver = object : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
      registryRef.get()?.handleLifecycleEvent(event)
    }
  }

  private val relayLifecycleObserver = object : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
      // ON_DESTROY reaches the registry through forwarding from the source, so teardown follows
      // the source's destruction.
      if (event == Lifecycle.Event.ON_DESTROY) {
        lifecycleRef.get()?.removeObserver(sourceObserver)
        registryRef.get()?.removeObserver(this)
      }
    }
  }

  /**
   * The weak references must be set before addObserver. LifecycleRegistry replays the events
   * leading up to the source's current state to a new observer right away, and sourceObserver
   * reads registryRef.
   */
  init {
    lifecycleRef = WeakReference(lifecycle)
    registryRef = WeakReference(registry)
    lifecycle.addObserver(sourceObserver)
    registry.addObserver(relayLifecycleObserver)
  }
}
