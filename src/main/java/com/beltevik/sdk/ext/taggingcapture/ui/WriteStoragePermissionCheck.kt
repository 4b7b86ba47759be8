/*
 * Reports whether the fragment's context holds the write-external-storage permission, returning
 * true only when checkSelfPermission gives PERMISSION_GRANTED, and needs an attached fragment.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

internal object WriteStoragePermissionCheck : (Fragment) -> Boolean {
    override fun invoke(fragment: Fragment): Boolean {
        return ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
}
