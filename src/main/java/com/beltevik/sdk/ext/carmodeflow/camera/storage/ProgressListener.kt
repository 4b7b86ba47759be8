package com.beltevik.sdk.ext.carmodeflow.camera.storage

import androidx.annotation.RestrictTo

/**
 * Provides progress callbacks for copying files from the device
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
interface ProgressListener {
  /**
   * Called when the total size to copy is known
   */
  fun onTotalSizeKnown(totalSize: Long)

  /**
   * Called while copying, with the size of the copied part
   */
  fun onSizeChanged(size: Int)
}
