/*
 * Passes playlist taps to the activity's selectPlaylist only while the playlist list is enabled,
 * which DriverSideObserver allows once a driver side is set.
 */
package com.beltevik.sdk.ext.carmodeflow

import com.beltevik.sdk.ext.carmodeflow.model.Playlist

internal class PlaylistSelectionListener(private val activity: CarSessionPlaylistActivity) :
    (Playlist) -> Unit {
    /**
     * Handles user selection of a playlist when selection is enabled
     */
    fun onPlaylistSelected(playlist: Playlist) {
        if (activity.binding.carModeRecyclerView.isEnabled) {
            activity.selectPlaylist(playlist)
        }
    }

    /**
     * Lets this object serve wherever a (Playlist) -> Unit callback is expected.
     */
    override fun invoke(playlist: Playlist) {
        onPlaylistSelected(playlist)
    }
}
