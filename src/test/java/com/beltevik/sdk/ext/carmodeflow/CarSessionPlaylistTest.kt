/*
 * Starts CarSession with withPlaylistSelector and checks three things. It opens
 * CarSessionPlaylistActivity rather than the flow. The playlist list stays disabled until a driver
 * side is picked in DriverSideDialog. Picking the sedan forwards the session to
 * CarSessionNavActivity. The forwarded intent must carry the playlist, the driver side, the
 * right-hand photo configs, the VIN and the forward-result flag.
 */
package com.beltevik.sdk.ext.carmodeflow

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeflow.internal.model.DriverSide
import com.beltevik.sdk.ext.carmodeflow.model.Playlist
import com.beltevik.sdk.ext.carmodeflow.model.StaticPhoto
import com.beltevik.sdk.ext.carmodeflow.model.StaticPhotoConfig
import com.beltevik.sdk.ext.taggingcapture.ui.ActionDialogFragment
import com.seldabex.manheimconcierge.Program
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 2: withPlaylistSelector() asks the driver side, then a playlist, and forwards to the flow. */
@RunWith(RobolectricTestRunner::class)
class CarSessionPlaylistTest {

    /**
     * Idles the main looper up to 200 times, sleeping 10 ms between tries, until the condition
     * holds. It returns quietly on timeout, so callers assert afterwards.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun driverSideThenPlaylistForwardsToTheFlow() {
        val program = Program.launch()
        CarSession.init(program.activity).withVIN("1HGCM82633A004352").withPlaylistSelector().start()
        val started = shadowOf(program.activity).nextStartedActivity
        assertEquals(CarSessionPlaylistActivity::class.java.name, started.component!!.className)

        val selector = Robolectric.buildActivity(CarSessionPlaylistActivity::class.java, started).setup().get()
        // With an always-true condition this idles the looper exactly once.
        waitFor { true }
        val list = selector.findViewById<RecyclerView>(R.id.carMode_recyclerView)
        // The list stays disabled until a driver side has been chosen.
        assertFalse(list.isEnabled)

        // the driver side dialog
        selector.findViewById<View>(R.id.carMode_driverSideToggle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = selector.supportFragmentManager.findFragmentByTag("DriverSideDialog") as ActionDialogFragment
        val choices = dialog.dialog!!.findViewById<RecyclerView>(com.beltevik.sdk.ext.taggingcapture.R.id.choices)
        choices.measure(0, 0); choices.layout(0, 0, 1000, 1000)
        // Picks the dialog's second choice, which the asserts below expect to be right-hand drive.
        choices.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.text).performClick()
        waitFor { list.isEnabled }
        assertTrue(list.isEnabled)

        // Laid out so that view holders exist before they are looked up by position.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // The row position is taken as the sedan's index in ALL_PLAYLISTS, so the adapter must
        // list playlists in that order.
        val sedan = Playlist.ALL_PLAYLISTS.indexOf(Playlist.SEDAN)
        list.findViewHolderForAdapterPosition(sedan)!!.itemView.performClick()
        val flow = shadowOf(selector).nextStartedActivity
        assertEquals(CarSessionNavActivity::class.java.name, flow.component!!.className)
        assertEquals("SEDAN", flow.getStringExtra("EXTRA_PLAYLIST"))
        assertEquals(DriverSide.RIGHT_HAND_DRIVE.key, flow.getStringExtra("EXTRA_DRIVER_SIDE"))
        @Suppress("UNCHECKED_CAST")
        val photos = flow.getSerializableExtra("EXTRA_STATIC_IMAGE_LIST_CONFIG") as List<StaticPhotoConfig>
        // The photo keys are compared in order with the forwarded configs' ids.
        assertEquals(Playlist.SEDAN.rightHandStaticPhotos.map { it.key }, photos.map { it.id })
        assertEquals("1HGCM82633A004352", flow.getStringExtra("EXTRA_VIN"))
        // FLAG_ACTIVITY_FORWARD_RESULT sends the flow's result back to the host activity that
        // started the selector.
        assertTrue(flow.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)

        // reading the default static photo list leaves the playlists' front left exterior photo required
        assertTrue(StaticPhoto.DEFAULT_STATIC_PHOTO_TYPES.isNotEmpty())
        assertFalse(Playlist.SEDAN.staticPhotos.first().skipable)
    }
}
