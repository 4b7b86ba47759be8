/*
 * Supplies the ways out of the additional photo preview screen. Its one local action opens the
 * additional photo capture screen. That action writes "photo" and "openForEdit" under the same
 * keys that CaptureAdditionalPhotoFragmentArgs.fromBundle reads. Every other factory forwards to
 * CarModeFlowDirections.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavDirections

import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData

import java.io.Serializable

class PreviewAdditionalPhotoFragmentDirections private constructor() {

    private data class ActionPreviewAdditionalPhotoFragmentToCaptureAdditionalPhotoFragment(
        val photo: TagWithData? = null,
        val openForEdit: Boolean = false
    ) : NavDirections {
        override fun getActionId() = R.id.action_preview_additional_photo_fragment_to_capture_additional_photo_fragment

        override fun getArguments() = Bundle().apply {
            // This uses the same reflective choice as CaptureAdditionalPhotoFragmentArgs.toBundle.
            // If TagWithData implements neither interface, photo is left out and the capture
            // screen receives null.
            if (Parcelable::class.java.isAssignableFrom(TagWithData::class.java)) {
                putParcelable("photo", photo as Parcelable?)
            } else if (Serializable::class.java.isAssignableFrom(TagWithData::class.java)) {
                putSerializable("photo", photo as java.io.Serializable?)
            }
            putBoolean("openForEdit", openForEdit)
        }
    }

    companion object {

        fun toPhotoFlow() = CarModeFlowDirections.actionToActionDialog()

        fun forSource(source: Int) = CarModeFlowDirections.actionRotateScreen(source)

        /**
         * For example, toCaptureAdditionalPhoto(tag, true) stores photo = tag and openForEdit =
         * true, and the capture screen reads them back as CaptureAdditionalPhotoFragmentArgs(tag,
         * true). With no arguments, it reads back null and false.
         */
        fun toCaptureAdditionalPhoto(photo: TagWithData? = null, openForEdit: Boolean = false): NavDirections = ActionPreviewAdditionalPhotoFragmentToCaptureAdditionalPhotoFragment(photo, openForEdit)

        fun forKeyItems(key: String, items: Array<String>? = null, current: String? = null) = CarModeFlowDirections.actionToSelectionDialog(key, items, current)

        fun forFullscreen(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false) = CarModeFlowDirections.actionToPreview(fullscreenOnly, fyuseFullscreen)

        fun toModeFlow() = CarModeFlowDirections.actionToAlertDialog()

        fun toEditFlow() = CarModeFlowDirections.actionToCapture360()

        fun toFinishFlow() = CarModeFlowDirections.actionToImageManagement()

        fun toExitFlow() = CarModeFlowDirections.actionToMissingPermission()
    }
}
