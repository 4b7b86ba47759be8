/*
 * This activity lets the driver choose a driver side and then a playlist before the capture flow
 * starts. A tap on the toggle goes through DriverSideClickListener. The dialog's answer comes back
 * in onActivityResult and is stored in DriverSideViewModel, whose choice LiveData is observed from
 * onCreate. A tap on a list row reaches selectPlaylist through PlaylistSelectionListener. That
 * method adds the playlist's photos, key and driver side to the forward intent, starts it and
 * finishes. Nothing happens on a row tap until a driver side has been chosen.
 */
package com.beltevik.sdk.ext.carmodeflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeItemPlaylistSelectionBinding
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodePlaylistActivityBinding
import com.beltevik.sdk.ext.carmodeflow.internal.model.DriverSide
import com.beltevik.sdk.ext.carmodeflow.internal.model.toStaticPhotoConfig
import com.beltevik.sdk.ext.carmodeflow.model.Playlist
import com.beltevik.sdk.ext.carmodeflow.viewmodel.DriverSideViewModel
import com.beltevik.sdk.ext.taggingcapture.ui.ActionDialogFragment
import com.beltevik.sdk.ext.taggingcapture.ui.ResultingActivity

/**
 * The playlist selector (CarSession.withPlaylistSelector): the driver picks the driver side, then
 * a playlist; the flow's intent (EXTRA_FORWARD_INTENT) is then started with that playlist's static
 * photos, mirrored for right-hand drive.
 */
class CarSessionPlaylistActivity : AppCompatActivity(), ResultingActivity {

    /**
     * Assigned at the start of onCreate; any read before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var binding: CarmodePlaylistActivityBinding

    /**
     * Scoped to this activity by viewModels(), so a chosen driver side survives a configuration
     * change such as a rotation.
     */
    private val driverSideViewModel: DriverSideViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is inflated and set first, because the toolbar, toggle and list below are all
        // reached through binding.
        binding = CarmodePlaylistActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.carModeToolbar.setTitle(R.string.fyu_playlist_select_playlist)
        binding.carModeToolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        // Finishing without setResult gives the caller RESULT_CANCELED.
        binding.carModeToolbar.setNavigationOnClickListener { finish() }
        binding.carModeDriverSideToggle.setOnClickListener(DriverSideClickListener(this))
        binding.carModeRecyclerView.layoutManager = LinearLayoutManager(this)
        // Lists every entry of Playlist.ALL_PLAYLISTS in its order.
        binding.carModeRecyclerView.adapter = PlaylistAdapter(Playlist.ALL_PLAYLISTS, PlaylistSelectionListener(this))
        // Bound to this activity's lifecycle; LiveData gives the observer the current choice when
        // it becomes active.
        driverSideViewModel.choice.observe(this, DriverSideObserver<DriverSide>(this))
    }

    /**
     * Starts the flow with the playlist's static photos for the chosen driver side; the flow's
     * result goes to this activity's caller.
     */
    internal fun selectPlaylist(playlist: Playlist) {
        // With no driver side chosen yet, a tap is ignored and the screen stays open.
        val driverSide = driverSideViewModel.choice.value ?: return
        // If the caller sent no forward intent, the screen just closes and no flow starts.
        val forward = intent.getParcelableExtra<Intent>("EXTRA_FORWARD_INTENT") ?: return finish()
        // RIGHT_HAND_DRIVE takes rightHandStaticPhotos; any other side takes staticPhotos.
        val photos = if (driverSide == DriverSide.RIGHT_HAND_DRIVE) playlist.rightHandStaticPhotos else playlist.staticPhotos
        // An ArrayList is Serializable, so the converted list goes through putExtra's Serializable
        // overload.
        forward.putExtra("EXTRA_STATIC_IMAGE_LIST_CONFIG", ArrayList(photos.map { it.toStaticPhotoConfig() }))
        forward.putExtra("EXTRA_PLAYLIST", playlist.key)
        forward.putExtra("EXTRA_DRIVER_SIDE", driverSide.key)
        // Android rejects this flag if a result is also requested, so the intent is started with
        // plain startActivity.
        forward.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        startActivity(forward)
        // Finishing takes the selector off the back stack, so going back from the flow does not
        // return here.
        finish()
    }

    /** The driver side dialog's answer (DriverSideClickListener, request code 4572). */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes, and a dialog that was cancelled, leave the stored choice as it was.
        if (requestCode == 4572 && resultCode == Activity.RESULT_OK) {
            (data?.getSerializableExtra(ActionDialogFragment.RESULT_CHOICE) as? DriverSide)?.let {
                // A result whose RESULT_CHOICE is missing or is not a DriverSide is dropped.
                driverSideViewModel.saveChoice(it)
            }
        }
    }

    /**
     * Backed by a fixed list with no diffing, since the list never changes after it is built.
     */
    private class PlaylistAdapter(
        private val playlists: List<Playlist>,
        private val onSelected: (Playlist) -> Unit
    ) : RecyclerView.Adapter<PlaylistAdapter.Holder>() {

        class Holder(val binding: CarmodeItemPlaylistSelectionBinding) : RecyclerView.ViewHolder(binding.root)

        /**
         * Each row is inflated unattached, because RecyclerView adds it to the parent itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(CarmodeItemPlaylistSelectionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val playlist = playlists[position]
            holder.binding.text.setText(playlist.title)
            /**
             * The listener is set again on each bind, so a recycled row reports the playlist now
             * at its position.
             */
            holder.itemView.setOnClickListener { onSelected(playlist) }
        }

        override fun getItemCount() = playlists.size
    }
}
