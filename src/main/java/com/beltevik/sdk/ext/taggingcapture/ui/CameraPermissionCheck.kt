/*
 * Reports whether the fragment's context holds the camera permission, returning true only when
 * checkSelfPermission gives PERMISSION_GRANTED, and needs an attached fragment for requireContext.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

internal object CameraPermissionCheck : (Fragment) -> Boolean {
    override fun invoke(fragment: Fragment): Boolean {
        return ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }
}
