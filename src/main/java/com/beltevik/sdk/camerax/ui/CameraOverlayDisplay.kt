package com.beltevik.sdk.camerax.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.events.CameraRecordingEvent

import proguard.KeepLib
import proguard.KeepPublicImplementations

/**
 * An overlay which can be displayed on top of the camera's viewfinder.
 *
 * Typically overlay's are used to show UI element's on top of the camera preview.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
@KeepLib
@KeepPublicImplementations
interface CameraOverlayDisplay : (CameraRecordingEvent) -> Unit {
    /**
     * An unique id for this overlay.
     */
    val identifier: String

    /**
     * The root view of the overlay.
     */
    val view: View

    /**
     * Create the view used to display the overlay.
     */
    fun createView(layoutInflater: LayoutInflater, root: ViewGroup, attachToRoot: Boolean): View


    /**
     * Adds a nested overlay to this overlay. Not all `CameraOverlay`'s are intended to support
     * nested overlay's. Make sure to check the implementation of the overlay before
     * adding overlay's.
     */
    fun addChildCameraOverlay(overlay: CameraOverlayDisplay): CameraOverlayDisplay


    /**
     * The list of all nested overlay's.
     */
    val childCameraOverlays: List<CameraOverlayDisplay>?

}
