/*
 * Handles a multiple-permission result by calling the fragment's updatePermissionState; the
 * granted map, even when null, is never read.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import androidx.activity.result.ActivityResultCallback

internal class AudioPermissionResultCallback(private val fragment: CaptureAudioTagFragment) :
  ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>?) {
      fragment.updatePermissionState()
    }
  }
