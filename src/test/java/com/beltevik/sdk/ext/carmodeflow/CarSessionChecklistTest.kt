package com.beltevik.sdk.ext.carmodeflow

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeflow.internal.model.GuideConfig
import com.beltevik.sdk.ext.carmodeflow.internal.model.toStaticPhotoConfig
import com.beltevik.sdk.ext.carmodeflow.internal.model.toTagWithData
import com.beltevik.sdk.ext.carmodeflow.model.StaticPhoto
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionType
import com.seldabex.manheimconcierge.Program
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 4: the checklist lists the session's sections and opens their screens; EditInfo edits the car's details. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class CarSessionChecklistTest {

    @get:Rule
    val folder = TemporaryFolder()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(intent: Intent): CarSessionNavActivity {
        val nav = Robolectric.buildActivity(CarSessionNavActivity::class.java, intent).setup().get()
        idle()
        return nav
    }

    private fun host(nav: CarSessionNavActivity) =
        nav.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

    private fun shown(nav: CarSessionNavActivity) = host(nav).childFragmentManager.primaryNavigationFragment!!.requireView()

    /** Row kinds by view type: the 360 capture, the car info card, a photo, the interior photo, an add item (two sizes). */
    private val kinds = mapOf(1 to "360", 695 to "car info", 3 to "photo", 5 to "interior", 9 to "add", 10 to "add")

    /** The rows the checklist shows once its session is read (on an IO thread): a header by its title, another row by its kind. */
    private fun rows(nav: CarSessionNavActivity): List<String> {
        val list = shown(nav).findViewById<RecyclerView>(R.id.carMode_recyclerView)
        for (i in 0 until 200) {
            idle()
            if (list.adapter!!.itemCount > 0) break
            Thread.sleep(25)
        }
        return (0 until list.adapter!!.itemCount).map { i ->
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView
            row.findViewById<TextView>(R.id.cm_header)?.text?.toString() ?: kinds.getValue(list.adapter!!.getItemViewType(i))
        }
    }

    private fun savedSession(base: File): File {
        val saved = Session.create(base, type = SessionType.CAR)!!
        runBlocking { saved.configureStaticPhotos(listOf(StaticPhoto.EXTERIOR_FRONT_LEFT.toStaticPhotoConfig().toTagWithData())) }
        runBlocking { saved.saveMainCapture(File(saved.directory, "fyuse.fyu").apply { writeText("360") }) }
        saved.setCid("1HGCM82633A004352")
        saved.setSessionId("remote-17")
        saved.close()
        return saved.directory
    }

    @Test
    fun checklistListsSectionsAndEditInfoSavesTheCarDetails() {
        val program = Program.launch()
        val base = folder.newFolder("sessions")
        val dir = savedSession(base)
        val scanner = Intent("com.example.SCAN_BARCODE")

        CarSession.init(program.activity).withBasePath(base).withOpenPath(dir.path)
            .withSessionNameFlow(true).withAdditionalPhotoCapture(true).withInteriorCapture(true).withBarcodeScanner(scanner).start()
        val nav = open(shadowOf(program.activity).nextStartedActivity)
        assertEquals(R.id.dest_image_management_fragment, host(nav).navController.currentDestination!!.id)
        // the default sections: the 360 capture, car info, the static photos (a header and the photo), additional photos
        // and the interior (a header and the add item; no interior captured yet)
        val rows = rows(nav)
        assertEquals(listOf("360", "car info", "Category exterior", "photo", "Additional photos", "add", "360 interior", "add"), rows)

        // a section's header opens its guide
        val list = shown(nav).findViewById<RecyclerView>(R.id.carMode_recyclerView)
        list.findViewHolderForAdapterPosition(rows.indexOf("Additional photos"))!!.itemView.performClick()
        val guide = shadowOf(nav).nextStartedActivity
        assertEquals(CarSessionGuideActivity::class.java.name, guide.component!!.className)
        assertEquals("additionalPhoto", (guide.getSerializableExtra("EXTRA_GUIDE") as GuideConfig).key)

        // the car info row opens EditInfo with the session's VIN, id (read-only) and name
        list.findViewHolderForAdapterPosition(rows.indexOf("car info"))!!.itemView.performClick()
        idle()
        assertEquals(R.id.dest_edit_info_fragment, host(nav).navController.currentDestination!!.id)
        val fields = shown(nav).findViewById<RecyclerView>(R.id.recyclerView)
        fun field(i: Int) = fields.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<EditText>(R.id.editText)
        assertEquals("1HGCM82633A004352", field(0).text.toString())
        assertEquals("remote-17", field(1).text.toString())
        assertFalse(field(1).isEnabled)

        // the scan button starts the caller's intent for a result, whose barcode lands in the VIN field
        val vin = field(0)
        vin.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, vin.width - 1f, vin.height / 2f, 0))
        val scan = shadowOf(nav).nextStartedActivityForResult
        assertEquals("com.example.SCAN_BARCODE", scan.intent.action)
        shadowOf(nav).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("RESULT_EXTRA_BARCODE", "I5YJSA1E26HF000337"))
        idle()
        assertEquals("5YJSA1E26HF000337", field(0).text.toString())

        // edited VIN and name are saved to the session, the id stays
        field(0).setText("1FTFW1ET5DFC10312")
        field(2).setText("Blue wagon")
        // the VIN's holder bound again to the name row shows the name whole, not under the VIN's filters
        @Suppress("UNCHECKED_CAST")
        (fields.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(fields.findViewHolderForAdapterPosition(0)!!, 2)
        assertEquals("Blue wagon", field(0).text.toString())
        val toolbar = shown(nav).findViewById<Toolbar>(R.id.carMode_toolbar)
        toolbar.menu.performIdentifierAction(R.id.cm_action_done, 0)
        idle()
        assertEquals(R.id.dest_image_management_fragment, host(nav).navController.currentDestination!!.id)
        val session = CarSession.getSession(dir)!!
        assertEquals("Blue wagon", session.sessionName)
        assertEquals("remote-17", session.sessionId)
        assertEquals("1FTFW1ET5DFC10312", CarSession.getCid(dir))
        // and the checklist's car info card shows them
        val card = rows(nav).indexOf("car info")
        val cardRow = shown(nav).findViewById<RecyclerView>(R.id.carMode_recyclerView).findViewHolderForAdapterPosition(card)!!.itemView
        assertEquals("Blue wagon", cardRow.findViewById<TextView>(R.id.carMode_nameValue).text.toString())

        // leaving the checklist ends the flow with the session
        nav.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(nav.isFinishing)
        val result = CarSessionContract.parse(shadowOf(nav).resultCode, shadowOf(nav).resultIntent)
        assertTrue(result.success)
        assertEquals(dir.path, result.sessionPath)

        // an inspection chooses its own sections (EXTRA_IM_SECTIONS): the main capture, damage tags, static photos
        InspectSession.init(program.activity).withEnableCarInspection(true).withBasePath(base).withOpenPath(dir.path)
            .withSessionNameFlow(true).start()
        assertEquals(listOf("360", "Damage tags", "add", "Category exterior", "photo"), rows(open(shadowOf(program.activity).nextStartedActivity)))
    }
}
