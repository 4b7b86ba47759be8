package com.beltevik.sdk.ext.taggingcapture.ui

import androidx.activity.result.ActivityResultCallback

/**
 * Callback for permission results; re-runs the fragment's permission handling.
 */
internal class PermissionResultCallback<O>(
  private val fragment: BaseCameraFragment<*>
) : ActivityResultCallback<Map<String, Boolean>> {
  /**
   * The granted map is ignored; every result, even an empty one, calls handlePermissionResult.
   */
  override fun onActivityResult(result: Map<String, Boolean>) {
    fragment.handlePermissionResult()
  }
}
