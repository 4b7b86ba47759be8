/*
 * Builds a ConnectivityMonitor on the application context that registers a receiver for
 * connectivity broadcasts on onStart and unregisters it on onStop. The receiver compares the
 * current state with the last one it saw and calls the listener only when they differ, so
 * broadcasts that bring no change are dropped.
 */
package com.beltevik.sdk.viewer.internal.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.annotation.RestrictTo

/**
 * Builds the monitor a RequestManager registers: it listens to connectivity broadcasts while
 * started and reports changes.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class ConnectivityMonitorFactory {

  fun build(context: Context, listener: ConnectivityMonitor.ConnectivityListener): ConnectivityMonitor {
    val appContext = context.applicationContext
    return object : ConnectivityMonitor {
      private var connected = isConnected()
      private var registered = false
      private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
          val now = isConnected()
          if (now != connected) {
            connected = now
            listener.onConnectivityChanged(now)
          }
        }
      }

      @Suppress("DEPRECATION")
      private fun isConnected(): Boolean {
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Counts as connected when there is no ConnectivityManager or no active network info.
        return manager?.activeNetworkInfo?.isConnected ?: true
      }

      @Suppress("DEPRECATION")
      override fun onStart() {
        if (!registered) {
          // The state is read again on start, so a change that happened while stopped becomes the
          // baseline and is not reported.
          connected = isConnected()
          appContext.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
          registered = true
        }
      }

      override fun onStop() {
        if (registered) {
          appContext.unregisterReceiver(receiver)
          registered = false
        }
      }

      override fun onDestroy() {}
    }
  }
}
