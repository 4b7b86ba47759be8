/*
 * Keeps a viewer control's run state in line with whether its view can be seen, and reports seen
 * or unseen states through TiltsReporter. Visibility changes, rotation and refresh calls work out
 * a visibility from the view and its parent. setVisibility then resumes or pauses the control only
 * when that value differs from the one last recorded. currentVisibility starts as GONE, so the
 * first VISIBLE request resumes the control. Data, view and control are fetched from the accessor
 * on each use and are not cached.
 */
package com.beltevik.sdk.viewer.internal.view

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import app.concurrent.AppExecutors
import com.beltevik.sdk.viewer.internal.analytics.TiltsReporter
import com.beltevik.sdk.viewer.view.FyuseView

class FyuseVisibilityController(private val accessor: FyuseView.Accessor) {

    private var currentVisibility: Int = View.GONE

    private val data get() = accessor.getFyuseData()

    private val view get() = accessor.getView()
    private val control get() = accessor.getControl()

    /**
     * The view counts as visible only when it is shown, is itself VISIBLE, and its parent is
     * attached to a window. Each call also reports the result.
     */
    private fun computeVisibility(): Int {
        return if (view.isShown && view.visibility == View.VISIBLE &&
            (view.parent != null && (view.parent as ViewGroup).isAttachedToWindow)) {
            reportVisibility(true)
            View.VISIBLE
        } else {
            reportVisibility(false)
            View.INVISIBLE
        }
    }

    /**
     * Uses a stricter test that also asks getLocalVisibleRect whether any part of the view is
     * visible. It only reports the result and never pauses or resumes the control.
     */
    internal fun refreshVisibility() {
        var visible = false
        if (view.isShown && view.visibility == View.VISIBLE &&
            view.parent != null && (view.parent as ViewGroup).isAttachedToWindow) {
            val scrollBounds = Rect()
            (view.parent as ViewGroup).getHitRect(scrollBounds)
            visible = view.getLocalVisibleRect(scrollBounds)
        }
        reportVisibility(visible)
    }

    internal fun reportVisibility(visible: Boolean) {
        // Nothing is reported while no data is loaded. The control's hash, in hex, identifies it
        // in the report, which is handed to the disk IO executor.
        data?.let { data ->
            AppExecutors.getDiskIO().execute {
                if (visible) {
                    TiltsReporter.report(data, view.width, view.height, Integer.toHexString(control.hashCode()))
                } else {
                    TiltsReporter.report(data, Integer.toHexString(control.hashCode()))
                }
            }
        }
    }

    internal fun setVisibility(visibility: Int) {
        // Any value other than VISIBLE, GONE included, pauses the control and is recorded as
        // INVISIBLE. currentVisibility changes only when the control actually changes state. If
        // the control is already in the wanted state, the call returns and the recorded value
        // stays as it was.
        if (visibility != currentVisibility) {
            if (visibility == View.VISIBLE) {
                if (control.isRunning) {
                    return
                }
                control.onResume()
                currentVisibility = View.VISIBLE
            } else {
                if (!control.isRunning) {
                    return
                }
                control.onPause()
                currentVisibility = View.INVISIBLE
            }
        }
    }

    internal fun onVisibilityChanged(visibility: Int) {
        setVisibility(computeVisibility())
        // The run state follows the computed visibility, while frame navigation follows the
        // visibility passed in.
        control.enableFrameNavigation(visibility == View.VISIBLE)
    }

    fun onRotationChanged() {
        // display is null while the view is detached, and then the orientation is left unchanged.
        view.display?.let {
            control.setOrientation(it.rotation)
        }
        setVisibility(computeVisibility())
    }

    /**
     * Pauses without checking isRunning, unlike stopIfRunning.
     */
    internal fun pauseAndHide() {
        reportVisibility(false)
        control.onPause()
        currentVisibility = View.INVISIBLE
    }

    fun stopIfRunning() {
        if(control.isRunning) {
            control.onPause()
            currentVisibility = View.INVISIBLE
        }
        // Reports the view as unseen even when the control was already paused.
        reportVisibility(false)
    }

    fun refresh() {
        setVisibility(computeVisibility())
    }
}
