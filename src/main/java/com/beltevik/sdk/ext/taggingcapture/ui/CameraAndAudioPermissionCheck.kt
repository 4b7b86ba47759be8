/*
 * True only when both camera and record-audio permissions are granted; audio is checked only if
 * the camera check passes.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import androidx.fragment.app.Fragment

internal object CameraAndAudioPermissionCheck : (Fragment) -> Boolean {
    override fun invoke(fragment: Fragment): Boolean {
        return CameraPermissionCheck(fragment) && RecordAudioPermissionCheck(fragment)
    }
}
