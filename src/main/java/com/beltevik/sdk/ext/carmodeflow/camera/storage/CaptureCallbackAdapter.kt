package com.beltevik.sdk.ext.carmodeflow.camera.storage

import androidx.annotation.RestrictTo

/**
 * Adapter for CaptureCallback which provides a default implementation of the listener
 * methods to avoid having to implement all of the methods if not required
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
open class CaptureCallbackAdapter : CaptureCallback {
  /**
   * Empty bodies, so any event a subclass does not override, errors included, is silently dropped.
   */
  override fun onCaptureComplete() {}
  override fun onFileCaptured(latestCapturedFileId: String?) {}
  override fun onStatusChanged(newStatus: Boolean) {}
  override fun onError(errorMessage: String) {}
}
