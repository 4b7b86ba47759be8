/*
 * Base overlay that holds an optional list of nested overlays and passes each recording event on
 * to them. The list is created on the first add. Subclasses inflate their own view and may call
 * createChildOverlays to inflate the children into the same root.
 */
package com.beltevik.sdk.camerax.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.RestrictTo

import com.beltevik.sdk.camerax.events.CameraRecordingEvent

import proguard.KeepLib
import proguard.KeepPublicImplementations

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
@KeepLib
@KeepPublicImplementations
abstract class CameraOverlayImpl : CameraOverlayDisplay {

    @KeepLib
    protected var overlays: MutableList<CameraOverlayDisplay>? = null

    @KeepLib
    override lateinit var view: View

    /**
     * The list stays null until the first add, so childCameraOverlays returns null, not an empty
     * list, when nothing was added. The method returns this, so adds can be chained.
     */
    override fun addChildCameraOverlay(overlay: CameraOverlayDisplay): CameraOverlayDisplay {
        if (overlays == null)
            overlays = mutableListOf()
        overlays?.add(overlay)
        return this
    }

    @KeepLib
    protected open fun createChildOverlays(layoutInflater: LayoutInflater, root: ViewGroup, attachToRoot: Boolean) {
        overlays?.forEach {
            it.createView(layoutInflater, root, attachToRoot)
        }
    }

    /**
     * Equality and hash depend only on the runtime class, so two instances of the same overlay
     * class are equal, and a set keeps only one of them.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as CameraOverlayImpl
        return this.javaClass.name == other.javaClass.name
    }

    override val childCameraOverlays: List<CameraOverlayDisplay>?
        get() {
            return overlays
        }

    override fun hashCode(): Int {
        return javaClass.name.hashCode()
    }

    override fun invoke(event: CameraRecordingEvent) {
        childCameraOverlays?.forEach { it.invoke(event) }
    }

    /**
     * Util to update the visibility of an view
     */
    @KeepLib
    protected fun saveVisibility(view: View?, visibility: Int) {
        view?.visibility = visibility
    }
}
