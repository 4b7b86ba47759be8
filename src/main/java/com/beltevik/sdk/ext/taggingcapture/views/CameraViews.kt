/*
 * Declares the views of a camera layout that a controller may change, with no behaviour of its
 * own. createButtonStateHandler reads recordButton and previewView from it.
 */
package com.beltevik.sdk.ext.taggingcapture.views

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import com.beltevik.sdk.camerax.display.CameraXPreviewView
import com.beltevik.sdk.ext.taggingcapture.internal.widget.ProtectedRecordingButton

/**
 * defines what part of the layout should be possible to mogrify by the controller.
 *
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
interface CameraViews {
    val controlBar: ViewGroup
    val previewView: CameraXPreviewView
    val seekBar: SeekBar
    /**
     * createButtonStateHandler treats an exception from this getter as no button and skips its
     * update.
     */
    val recordButton: ProtectedRecordingButton
    val overlayView: View
    val bottomBar: ViewGroup
    val progress: ProgressBar
    val statusText: TextView
    val topBar: View
}
