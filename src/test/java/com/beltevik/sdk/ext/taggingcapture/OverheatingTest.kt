/*
 * Checks how the photo capture screen reacts to thermal levels. With overheatingInjected set
 * before launch, the test calls ThermalStateManager.injectedListener directly, first with
 * BlockLevel and then with CriticalLevel. The after hook resets the flag on that shared object and
 * closes the screens.
 */
package com.beltevik.sdk.ext.taggingcapture

import android.view.View
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.internal.model.OverheatLevel
import com.beltevik.sdk.ext.taggingcapture.internal.util.ThermalStateManager
import com.beltevik.sdk.ext.taggingcapture.internal.widget.ProtectedRecordingButton
import com.google.android.material.snackbar.Snackbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8: the thermal state changes the record button and shows the warnings. */
@RunWith(RobolectricTestRunner::class)
class OverheatingTest {
    @get:Rule val folder = TemporaryFolder()

    @After fun reset() {
        ThermalStateManager.overheatingInjected = false
        closeTagScreens()
    }

    @Test
    fun heatProtectsThenHidesTheRecordButton() {
        // Set before the screen launches; injectedListener is called only after launch.
        ThermalStateManager.overheatingInjected = true
        val activity = launchTagScreen(R.id.dest_tagging_capture_photo, TagWithData(Tag()), folder.root)
        val button = activity.findViewById<ProtectedRecordingButton>(R.id.carMode_record)

        // BlockLevel keeps the record button visible but protected, and shows a snackbar.
        ThermalStateManager.injectedListener!!(OverheatLevel.BlockLevel)
        idle()
        assertTrue(button.`protected`)
        assertEquals(View.VISIBLE, button.visibility)
        assertTrue(activity.findViewById<View>(com.google.android.material.R.id.snackbar_text) != null)

        // CriticalLevel hides the button and navigates to the alert dialog.
        ThermalStateManager.injectedListener!!(OverheatLevel.CriticalLevel)
        idle()
        assertEquals(View.GONE, button.visibility)
        assertEquals(R.id.dest_tagging_alert_dialog, activity.navController.currentDestination?.id)
    }
}
