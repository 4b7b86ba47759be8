/*
 * Starts the car session flow the way a host app would, then reopens each started intent as a
 * CarSessionNavActivity to see which screen its NavHostFragment lands on. Saved sessions are first
 * written to a temporary folder and closed, because the flow reads them from disk by directory
 * path. All three cases share one base folder and one Program, so each nextStartedActivity read
 * must directly follow its own start call.
 */
package com.beltevik.sdk.ext.carmodeflow

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.navigation.fragment.NavHostFragment
import com.beltevik.sdk.ext.carmodeflow.damagetags.configFreestyle
import com.beltevik.sdk.ext.carmodeflow.internal.model.toStaticPhotoConfig
import com.beltevik.sdk.ext.carmodeflow.internal.model.toTagWithData
import com.beltevik.sdk.ext.carmodeflow.model.StaticPhoto
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionType
import kotlinx.coroutines.runBlocking
import com.seldabex.manheimconcierge.Program
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: the host app starts the flow; a new session goes to its first capture screen (leaving it cancels), a saved one to the checklist. */
@RunWith(RobolectricTestRunner::class)
class CarSessionFlowTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The main looper is idled after setup so that pending fragment transactions and navigation
     * have run before the destination is read.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(CarSessionNavActivity::class.java, intent).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun destinationOf(activity: CarSessionNavActivity): Int {
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // Fails with a null pointer if the nav graph has no current destination yet.
        return host.navController.currentDestination!!.id
    }

    private fun destinationOf(intent: Intent): Int = destinationOf(open(intent))

    @Test
    fun newSessionCapturesFirstAndSavedSessionOpensTheChecklist() {
        val program = Program.launch()
        val base = folder.newFolder("sessions")
        // a saved session (here a freestyle one with its static photos) reopens on the checklist
        val saved = Session.create(base, type = SessionType.CAR)!!
        saved.configFreestyle = true
        runBlocking { saved.configureStaticPhotos(listOf(StaticPhoto.EXTERIOR_FRONT_LEFT.toStaticPhotoConfig().toTagWithData())) }
        saved.close()
        // The started intent carries the saved session's directory path and must land on the
        // checklist.
        CarSession.init(program.activity).withBasePath(base).withOpenPath(saved.directory.path).start()
        assertEquals(R.id.dest_image_management_fragment, destinationOf(shadowOf(program.activity).nextStartedActivity))

        // a new one starts with the 360 capture; leaving it there cancels the flow
        CarSession.init(program.activity).withBasePath(base).withVIN("1HGCM82633A004352").start()
        val started = shadowOf(program.activity).nextStartedActivity
        assertEquals(CarSessionNavActivity::class.java.name, started.component!!.className)
        val capture = open(started)
        assertEquals(R.id.dest_capture_360_fragment, destinationOf(capture))
        // Back on the first capture screen is expected to finish the activity with a cancel
        // result, which CarSessionContract.parse reads from the shadow's result code and intent.
        capture.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        val cancelled = CarSessionContract.parse(shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
        // A cancelled flow still returns a result intent, with success set to false.
        assertTrue(capture.isFinishing && cancelled.intent != null && !cancelled.success)
        assertEquals(Activity.RESULT_CANCELED, cancelled.resultCode)

        // an empty saved session isn't opened: the flow ends with code 2
        val empty = Session.create(base, type = SessionType.CAR)!!.apply { close() }
        CarSession.init(program.activity).withBasePath(base).withOpenPath(empty.directory.path).start()
        // The result code is read straight after open, so it must already be set by the end of
        // setup.
        assertEquals(2, shadowOf(open(shadowOf(program.activity).nextStartedActivity)).resultCode)
    }
}
