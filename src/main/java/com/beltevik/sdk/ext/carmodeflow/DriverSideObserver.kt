/*
 * Mirrors the chosen driver side on the playlist screen. While no side is chosen, the playlist
 * list is disabled and dimmed, and the toggle shows a prompt in mixed case. Once a side is chosen,
 * the list is enabled at full opacity and the toggle shows that side's name in capitals.
 */
package com.beltevik.sdk.ext.carmodeflow

import androidx.lifecycle.Observer
import com.beltevik.sdk.ext.carmodeflow.internal.model.DriverSide
import com.beltevik.sdk.ext.utils.getSupportFloat

internal class DriverSideObserver<T>(private val activity: CarSessionPlaylistActivity) :
    Observer<DriverSide?> {
    override fun onChanged(driverSide: DriverSide?) {
        if (driverSide == null) {
            // PlaylistSelectionListener checks this isEnabled flag, so a null side also blocks
            // playlist picks.
            activity.binding.carModeRecyclerView.isEnabled = false
            activity.binding.carModeRecyclerView.alpha =
                activity.resources.getSupportFloat(R.dimen.alpha_emphasis_disabled)
            activity.binding.carModeDriverSideToggle.isAllCaps = false
            activity.binding.carModeDriverSideToggle.setText(R.string.fyu_playlist_select_driver_side)
        } else {
            activity.binding.carModeRecyclerView.isEnabled = true
            activity.binding.carModeRecyclerView.alpha = 1.0f
            activity.binding.carModeDriverSideToggle.isAllCaps = true
            activity.binding.carModeDriverSideToggle.setText(driverSide.nameRes)
        }
    }
}
