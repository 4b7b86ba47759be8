package com.beltevik.sdk.ext.carmodeflow.viewmodel

import android.content.Context
import android.net.ConnectivityManager
import android.text.TextUtils
import androidx.annotation.RestrictTo
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.ext.carmodeflow.shoot.ShootResult
import com.beltevik.sdk.ext.carmodeflow.shoot.shootAndFetch
import com.beltevik.sdk.ext.carmodeflow.camera.storage.CameraDevice2
import com.beltevik.sdk.ext.carmodeflow.camera.storage.FlowState
import com.beltevik.sdk.ext.carmodeflow.camera.storage.HttpConnector
import com.beltevik.sdk.ext.carmodeflow.damagetags.hasWifiNetwork
import com.beltevik.sdk.ext.carmodeflow.internal.theta.view.LivePreviewStream
import com.beltevik.sdk.ext.taggingcapture.internal.util.SingleLiveData
import com.beltevik.sdk.ext.utils.safeLaunch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

/** Delay when checking for the camera name availability. */
private const val POLL_INTERVAL_MS = 2500L

/** Number of retries when connecting to the HTTP API. */
private const val MAX_CONNECT_ATTEMPTS = 20

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class LivePreviewViewModel(
  val savedState: SavedStateHandle,
  val session: CarModeFlowViewModel
) : ViewModel() {
  /**
   * Static members
   */
  companion object {
    /** TAG used for logging */
    val TAG = LivePreviewViewModel::class.java.simpleName

    const val MANUAL_URL = "https://support.theta360.com/en/manual/content/view_share/view_share_02.html"

    /** The camera's address on its own Wi-Fi; the system property theta.host (host[:port]) points elsewhere. */
    val DEFAULT_HOST: String get() = System.getProperty("theta.host") ?: "192.168.1.1"

    /**
     * Shared by all instances; the connect loop makes retryLimit + 1 fetch attempts.
     */
    var retryLimit = 2
  }

  /** Active connector (if any), may not be connected yet to the live preview */
  private var connector: CameraDevice2? = null

  /** Currently active live preview video stream */
  private var livePreviewStream: LivePreviewStream? = null

  /** Whether a transfer is in progress, as set by callers */
  var isTransferInProgress = false

  /** Application-wide connectivity manager, used to check if WiFi is on */
  private val connectivityManager =
    FyuseSDK.getContext().applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
      as ConnectivityManager

  /**
   * Represents the state of the currently configured camera device connection
   */
  val connectionState = MutableLiveData<FlowState>()

  /**
   * Device information to display
   */
  val activeDeviceInfo
    get() = (this.connectionState.value as? FlowState.ConnectedState)?.deviceInfo

  /**
   * Returns the actively connected camera, if any
   */
  val activeConnector
    get() = if (activeDeviceInfo != null) connector else null

  /**
   * ShootAndFetch result, if any
   */
  var events = SingleLiveData<ShootResult>()

  /**
   * Returns whether the camera name is available
   */
  private fun isCameraNameAvailable(): Boolean {
    // Query the device info from the default host to see whether the camera still answers
    val connector = HttpConnector(DEFAULT_HOST)
    val name = connector.fetchDeviceInfo().model
    // A null or empty model name counts as unavailable.
    return !TextUtils.isEmpty(name)
  }

  /**
   * Cleans up the current live preview stream threads
   */
  private fun releaseStream() {
    // Errors from close are swallowed so the reference is always cleared.
    try {
      livePreviewStream?.close()
    } catch (e: Throwable) {
      // ignored
    }
    livePreviewStream = null
  }

  /**
   * Attempts to open a stream with the given camera, retrying multiple times if necessary
   */
  private suspend fun openStream(connector: CameraDevice2): LivePreviewStream? {
    // Opening the stream may throw; retry a fixed number of times before giving up
    val attempts = MAX_CONNECT_ATTEMPTS
    // 20 attempts with 250 ms between them give about 5 s of waiting before null is returned.
    for (x in 0 until attempts) {
      try {
        val view = connector.openStream()
        // Only exceptions are retried; a null stream ends the attempts at once.
        if (view != null) {
          return LivePreviewStream(view)
        } else {
          // Null return value
          DLog.error(TAG, "Failed to connect to live preview")
          return null
        }
      } catch (e: Exception) {
        // ignore and retry
      }
      // wait a bit before retrying
      delay(250)
    }
    return null
  }

  /**
   * Tries to connect to the device and fetch the device information. If successful, sets the
   * connection state, then periodically checks for connectivity.
   */
  fun connect(host: String = DEFAULT_HOST) {
    // This condition ensures that when connect() is called, in multiple-entry -points, the re-connection
    // is avoided.
    if (connectionState.value is FlowState.IdleState || connectionState.value is FlowState.ConnectedState) {
      DLog.debug(TAG, "Already connecting or connected to device: ${connectionState.value}")
      return
    }

    connectionState.value = FlowState.IdleState
    viewModelScope.safeLaunch(Dispatchers.IO) {
      if (!connectivityManager.hasWifiNetwork()) return@safeLaunch connectionState.postValue(FlowState.PausedState)
      val connector = HttpConnector(host)
      // A negative limit makes the range below empty, which would skip every fetch and go straight
      // to polling with no device.
      if (retryLimit < 0) return@safeLaunch connectionState.postValue(FlowState.ErrorState)
      // The range is inclusive, so a retryLimit of 2 gives three fetches with 500 ms waits, about
      // 1.5 s before ErrorState.
      for (attempt in 0..retryLimit) {
        val deviceInfo = connector.fetchDeviceInfo()
        if (!TextUtils.isEmpty(deviceInfo.model)) {
          val device = HttpConnector.createConnector(host, deviceInfo)
          this@LivePreviewViewModel.connector = device
          // try to open a stream only if there isn't any
          val stream = livePreviewStream ?: openStream(device)?.also {
            livePreviewStream = it
          }
          // no stream could be opened
          if (stream == null) return@safeLaunch connectionState.postValue(FlowState.StoppingState)
          connectionState.postValue(
            FlowState.ConnectedState(
              deviceInfo,
              stream
            )
          )
          break
        }
        // camera name not ready yet, so wait a bit
        delay(500L)
        if (attempt == retryLimit) {
          return@safeLaunch connectionState.postValue(FlowState.ErrorState)
        }
      }

      // check to see if the camera has been turned off
      while (connectionState.value is FlowState.ConnectedState || connectionState.value is FlowState.IdleState) {
        if (connectivityManager.hasWifiNetwork()) {
          // Wi-Fi is still up but the camera gives no model name, so the camera is taken as
          // stopped; losing Wi-Fi instead yields ReadyState.
          if (!isCameraNameAvailable()) {
            releaseStream()
            connectionState.postValue(FlowState.StoppingState)
          }
        } else {
          releaseStream()
          connectionState.postValue(FlowState.ReadyState)
        }
        delay(POLL_INTERVAL_MS)
      }
    }
  }

  /**
   * Attempts to shoot and fetch a photo
   */
  fun capturePhoto() {
    // A pending result blocks a second capture until the first posts its outcome.
    if (events.value is ShootResult.PendingResult) {
      DLog.debug(TAG, "Awaiting the photo to be transferred")
      return
    }
    events.postValue(ShootResult.PendingResult)
    // Captured before launching; it is null when not connected, which yields FailureResult.
    val connector = this@LivePreviewViewModel.activeConnector
    connectionState.postValue(FlowState.ConnectingState)
    viewModelScope.safeLaunch(Dispatchers.IO) {
      // stop the live preview before shooting
      releaseStream()
      val result = connector?.run {
        val file = session.sessionDirectory
        shootAndFetch(file)
      }
      connectionState.postValue(FlowState.CapturingState)
      events.postValue(result ?: ShootResult.FailureResult)
    }
  }

  fun disconnect() {
    connectionState.postValue(FlowState.DisconnectedState)
    releaseStream()
  }

  /**
   * Provide a way to clean up all associated resources.
   */
  override fun onCleared() {
    // SavingState is posted before the stream is released.
    connectionState.postValue(FlowState.SavingState)
    super.onCleared()
    // clean up on disconnection
    releaseStream()
  }
}
