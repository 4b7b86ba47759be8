package com.beltevik.sdk.ext.carmodeflow.camera.storage

import androidx.annotation.RestrictTo

/**
 * Allows client to handle responses to the capture request.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
interface CaptureCallback {
  /**
   * Called when capturing is complete
   */
  fun onCaptureComplete()

  /**
   * Called when a new file has been captured on the device
   */
  fun onFileCaptured(latestCapturedFileId: String?)

  /**
   * Called when the camera device status has changed
   */
  fun onStatusChanged(newStatus: Boolean)

  /**
   * Called when an error occurs
   */
  fun onError(errorMessage: String)
}
