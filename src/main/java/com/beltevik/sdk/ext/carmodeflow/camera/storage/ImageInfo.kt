/*
 * Metadata record for an image file, with size and dimensions defaulting to zero, text fields to
 * null, and format names kept as constants.
 */
package com.beltevik.sdk.ext.carmodeflow.camera.storage

import androidx.annotation.RestrictTo

/**
 * Metadata of an image file.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
data class ImageInfo(
    var fileName: String? = null,
    var fileId: String? = null,
    var fileSize: Long = 0,
    var captureDate: String? = null,
    var fileFormat: String? = null,
    var width: Int = 0,
    var height: Int = 0
) {

  companion object {
    const val FORMAT_JPEG = "JPEG"
    const val FORMAT_MPEG = "MPEG"
  }
}
