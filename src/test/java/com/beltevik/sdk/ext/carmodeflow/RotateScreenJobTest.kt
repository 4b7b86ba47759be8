/*
 * Starts the car flow in a landscape configuration and checks that the rotate-screen prompt tracks
 * the angle given through CarFlowDevice.hold. Before any reading the prompt shows the plain
 * landscape text; 90 changes it to the left-landscape text, 270 moves on to the 360 capture
 * screen, and 0 returns to the prompt.
 */
package com.beltevik.sdk.ext.carmodeflow

import android.widget.TextView
import com.beltevik.sdk.ext.carmodeflow.CarFlowDevice.destination
import com.beltevik.sdk.ext.carmodeflow.CarFlowDevice.hold
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 6: the rotate-screen prompt follows the device's orientation (its accelerometer), in landscape. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class RotateScreenJobTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Runs after each test so the next one starts its own flow.
     */
    @After fun close() = CarFlowDevice.close()

    @Test
    fun promptFollowsTheDevice() {
        // get() returns the started activity; the prompt lambda rereads the overlay text on each
        // call, so each assertion sees the text of that moment.
        val activity = CarFlowDevice.start { CarSession.init(it).withBasePath(folder.root) }.get()
        val prompt = { activity.findViewById<TextView>(R.id.carMode_rotateOverlayText).text.toString() }
        // the capture screen opens with the prompt; the orientation isn't known yet
        assertEquals(R.id.dest_rotate_screen_fragment, activity.destination)
        assertEquals(activity.getString(R.string.fyu_switch_landscape), prompt())
        // Holding the device at 90 keeps the prompt screen and changes only its text.
        activity.hold(90)
        assertEquals(activity.getString(R.string.fyu_switch_landscape_left), prompt())
        activity.hold(270)
        assertEquals(R.id.dest_capture_360_fragment, activity.destination)
        // upright again: back to the prompt
        activity.hold(0)
        assertEquals(R.id.dest_rotate_screen_fragment, activity.destination)
        assertEquals(activity.getString(R.string.fyu_switch_landscape), prompt())
    }
}
