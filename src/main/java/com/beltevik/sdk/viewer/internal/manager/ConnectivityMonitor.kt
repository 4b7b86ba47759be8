package com.beltevik.sdk.viewer.internal.manager

import androidx.annotation.RestrictTo

/** Follows the network state while its lifecycle is started. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface ConnectivityMonitor : LifecycleListener {
  interface ConnectivityListener {
    fun onConnectivityChanged(isConnected: Boolean)
  }
}
