/*
 * Declares taking a picture into a target file, with optional success and failure callbacks.
 */
package com.beltevik.sdk.camerax.controls

import java.io.File

import proguard.KeepLib

@KeepLib
interface PictureCaptureControl : CaptureControl {
    fun takePicture(target: File,
                    success: ((File) -> Unit)? = null,
                    failure: (() -> Unit)? = null)
}
