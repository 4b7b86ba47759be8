/*
 * Opens CarSessionGuideActivity directly, with the same extras the flow passes, and checks the
 * mode's title, the result each button sets, and whether isGuideAlreadyShown records the guide.
 * The record is looked up through the application context, so the TURNTABLE and MANUAL checks use
 * separate mode keys and don't affect each other.
 */
package com.beltevik.sdk.ext.carmodeflow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 3: the guide of a capture mode, opened the way the flow opens it (showGuide), and "only once". */
@RunWith(RobolectricTestRunner::class)
class CarSessionGuideTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * The extra keys are literal strings here, so they must match the keys the activity reads.
     */
    private fun openGuide(mode: String, onlyOnce: Boolean): CarSessionGuideActivity =
        Robolectric.buildActivity(
            CarSessionGuideActivity::class.java,
            Intent(context, CarSessionGuideActivity::class.java)
                .putExtra("EXTRA_GUIDE_TYPE", mode)
                .putExtra("EXTRA_SHOW_FYUSE_GUIDE_ONLY_ONCE", onlyOnce)
        ).setup().get()

    @Test
    fun modeGuideIsShownAndOnlyOnceIsKept() {
        val turntable = openGuide("TURNTABLE", onlyOnce = true)
        assertEquals(
            context.getString(R.string.fyu_camera_mode_turntable),
            turntable.findViewById<TextView>(R.id.carMode_title).text.toString()
        )
        // Nothing is recorded for TURNTABLE before the end button is pressed, even though
        // only-once was requested.
        assertFalse(CarSessionGuideActivity.isGuideAlreadyShown(context, "TURNTABLE", false))
        turntable.findViewById<View>(R.id.carMode_buttonEnd).performClick()
        assertTrue(turntable.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(turntable).resultCode)
        // Pressing end with only-once set records the mode as shown.
        assertTrue(CarSessionGuideActivity.isGuideAlreadyShown(context, "TURNTABLE", false))

        // Skipped without "only once": nothing is kept, the flow shows it again.
        val manual = openGuide("MANUAL", onlyOnce = false)
        manual.findViewById<View>(R.id.carMode_buttonStartFirst).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(manual).resultCode)
        assertFalse(CarSessionGuideActivity.isGuideAlreadyShown(context, "MANUAL", false))
    }
}
