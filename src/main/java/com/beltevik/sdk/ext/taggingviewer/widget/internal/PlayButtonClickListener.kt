/*
 * Toggles a PlayButton on click, first offering the requested new state to its toggleListener,
 * whose true result cancels the toggle.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal

import android.view.View

internal class PlayButtonClickListener(private val button: PlayButton) : View.OnClickListener {

    override fun onClick(view: View) {
        val active = button.active
        if (button.toggleListener != null) {
            val intercept = button.toggleListener?.invoke(view, !active) ?: true
            if (intercept) {
                return
            }
        }
        if (!active) {
            button.activate()
        } else {
            // A click-driven deactivation keeps the current progress.
            button.deactivate(false)
        }
    }
}
