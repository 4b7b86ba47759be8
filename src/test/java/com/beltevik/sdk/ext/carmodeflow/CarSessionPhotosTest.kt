/*
 * Runs the static photo and additional photo screens end to end under Robolectric with
 * CameraDevices as the camera. Each test launches CarSessionNavActivity from the intent that
 * CarSession.start leaves on the host Program, waits for navigation destinations, and takes photos
 * through shoot. Shoot feeds the preview a surface texture, waits for a repeating capture session,
 * presses the shutter and waits for a new .jpg in the session folder. Results are read back from
 * disk with CarSession.getStaticTags and Session.loadExisting. Launched controllers are kept so
 * that the After step can tear them down and wait for the camera thread to end.
 */
package com.beltevik.sdk.ext.carmodeflow

import android.Manifest
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import android.graphics.SurfaceTexture
import android.view.View
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.camerax.CameraDevices
import com.beltevik.sdk.camerax.display.CameraXPreviewView
import com.beltevik.sdk.ext.carmodeflow.internal.model.DriverSide
import com.beltevik.sdk.ext.carmodeflow.internal.model.toStaticPhotoConfig
import com.beltevik.sdk.ext.carmodeflow.internal.model.toTagWithData
import com.beltevik.sdk.ext.carmodeflow.model.Playlist
import com.beltevik.sdk.ext.carmodeflow.model.StaticPhoto
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionType
import com.beltevik.sdk.ext.sessionshare.tags.readTitle
import com.beltevik.sdk.ext.taggingcapture.clickChoice
import com.beltevik.sdk.ext.taggingcapture.idle
import com.beltevik.sdk.ext.taggingcapture.internal.model.TagCategory
import com.beltevik.sdk.ext.taggingcapture.waitFor
import com.seldabex.manheimconcierge.Program
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import kotlinx.coroutines.runBlocking
import java.io.File

/** Jobs 2 and 3: the guided static photos and the additional photos, from CarSession's start. */
@RunWith(RobolectricTestRunner::class)
class CarSessionPhotosTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Every activity built by launch is added here, and close pauses, stops and destroys each one
     * in that order.
     */
    private val flows = mutableListOf<ActivityController<CarSessionNavActivity>>()

    @Before
    fun camera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun close() {
        flows.forEach { it.pause().stop().destroy() }
        // Waits until no live Camera2HandlerThread remains, so that a camera one test leaves open
        // can't carry over into the next test.
        CameraDevices.await { Thread.getAllStackTraces().keys.none { it.name == "Camera2HandlerThread" && it.isAlive } }
    }

    /** The flow CarSession started, launched as the system would. */
    private fun launch(session: CarSession, program: Program, vararg extras: Pair<String, String>): CarSessionNavActivity {
        session.start()
        val intent = shadowOf(program.activity).nextStartedActivity
        // Extras are added after CarSession has built the intent, as the playlist selector would
        // add them.
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(CarSessionNavActivity::class.java, intent).setup().also { flows += it }.get()
    }

    private val CarSessionNavActivity.nav: NavController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    /**
     * A null current destination counts as not yet there.
     */
    private fun CarSessionNavActivity.at(destination: Int) = waitFor(1000) { nav.currentDestination?.id == destination }

    private fun CarSessionNavActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * The camera screen's preview gets its texture, the camera opens, the shutter is pressed, and the photo lands
     * before the main looper's clock runs on (so the capture's timeout can't fire first on a busy machine).
     */
    private fun CarSessionNavActivity.shoot() {
        // The texture callback is called directly with a 1920 by 1080 size, which is what starts
        // the camera preview here.
        findViewById<CameraXPreviewView>(R.id.carMode_previewCameraX).onSurfaceTextureAvailable(SurfaceTexture(0), 1920, 1080)
        check(CameraDevices.await { CameraDevices.openSessions().any { it.repeating != null } }) { "no capture session" }
        // The files already in the folder are noted, so the later check only accepts a .jpg that
        // is new.
        val before = sessionDir().list()!!.toSet()
        Thread.sleep(310) // the record button takes one click in 300 ms (wall clock)
        click(R.id.carMode_record)
        // Both awaits are wrapped in check, so a timeout fails with the given message instead of
        // continuing.
        check(CameraDevices.await { sessionDir().list()!!.any { it !in before && it.endsWith(".jpg") } }) { "no photo" }
    }

    /** The checklist's [nth] row of the view [type] (3: a photo, 10: the add element of an empty section) is tapped. */
    private fun CarSessionNavActivity.tapRow(type: Int, nth: Int = 0) {
        val list = findViewById<RecyclerView>(R.id.carMode_recyclerView)
        // Waits until at least nth + 1 rows of the type exist; with nth = 1, that means two photo
        // rows.
        waitFor { (0 until list.adapter!!.itemCount).count { list.adapter!!.getItemViewType(it) == type } > nth }
        val position = (0 until list.adapter!!.itemCount).filter { list.adapter!!.getItemViewType(it) == type }[nth]
        list.measure(0, 0)
        // Measuring and laying out the list at 1000 by 8000 binds its view holders, without which
        // findViewHolderForAdapterPosition returns null.
        list.layout(0, 0, 1000, 8000)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** The alert shown is answered with its positive button. */
    private fun confirm() {
        // Polls until the latest dialog is an AlertDialog; the idle afterwards lets the button's
        // handler run.
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * single fails unless the temporary root holds exactly one directory, and each test creates
     * only one session.
     */
    private fun sessionDir() = folder.root.listFiles()!!.single { it.isDirectory }

    @Test
    fun guidedStaticPhotosAreTakenReviewedRetakenAndDeleted() {
        val program = Program.launch()
        // The right-hand-drive sedan's front photo (its guide mirrored) and the odometer (not mirrored), as the
        // playlist selector forwards them.
        val photos = Playlist.SEDAN.rightHandStaticPhotos.filter {
            it == StaticPhoto.EXTERIOR_FRONT_RIGHT_RHD || it == StaticPhoto.ODOMETER
        }
        val flow = launch(
            CarSession.init(program.activity).withBasePath(folder.root).withAllowedModes(listOf("FREESTYLE"))
                .withStaticImageFlow(true).withStaticImages(ArrayList(photos.map { it.toStaticPhotoConfig() })),
            program, "EXTRA_PLAYLIST" to "SEDAN", "EXTRA_DRIVER_SIDE" to DriverSide.RIGHT_HAND_DRIVE.key
        )
        flow.at(R.id.dest_capture_static_photo_fragment)
        val title = RuntimeEnvironment.getApplication().getString(StaticPhoto.EXTERIOR_FRONT_RIGHT_RHD.title)
        assertEquals(title, flow.findViewById<TextView>(R.id.carMode_message).text.toString())
        // A scaleX of -1 means the guide drawing is mirrored for this right-hand-drive photo.
        assertEquals(-1f, flow.findViewById<View>(R.id.carMode_guide).scaleX)
        flow.shoot()
        flow.at(R.id.dest_preview_static_photo_fragment)
        // getStaticTags gives pairs of tag and file, and a single photo yields exactly one pair.
        val first = CarSession.getStaticTags(sessionDir()).single()
        assertEquals(title, first.first.readTitle)

        // retaken: a new file replaces the first
        flow.click(R.id.carMode_buttonStartFirst)
        flow.at(R.id.dest_capture_static_photo_fragment)
        flow.shoot()
        flow.at(R.id.dest_preview_static_photo_fragment)
        val retaken = CarSession.getStaticTags(sessionDir()).single()
        // single shows that the retake added no second tag, and the differing file shows that the
        // photo was replaced.
        assertNotEquals(first.second, retaken.second)

        // next: the odometer, whose guide isn't mirrored; done leads to the checklist
        flow.click(R.id.carMode_buttonEnd)
        flow.at(R.id.dest_capture_static_photo_fragment)
        assertEquals(1f, flow.findViewById<View>(R.id.carMode_guide).scaleX)
        flow.shoot()
        flow.at(R.id.dest_preview_static_photo_fragment)
        val files = CarSession.getStaticTags(sessionDir()).map { it.second.name }
        assertEquals(2, files.size)
        // Static photo files are named sp_, then digits, then .jpg.
        files.forEach { assertTrue(it, Regex("sp_\\d+\\.jpg").matches(it)) }
        flow.click(R.id.carMode_buttonEnd)
        flow.at(R.id.dest_image_management_fragment)

        // the odometer, from the checklist's review pager: retaken, then deleted
        flow.tapRow(3, 1)
        flow.at(R.id.dest_preview_static_photos_fragment)
        flow.click(R.id.carMode_buttonStartFirst)
        idle()
        clickChoice(0) // Retake
        flow.at(R.id.dest_capture_static_photo_fragment)
        flow.shoot()
        flow.at(R.id.dest_preview_static_photos_fragment)
        // Exactly one file name is new compared with the list taken before this retake.
        assertEquals(1, CarSession.getStaticTags(sessionDir()).map { it.second.name }.minus(files).size) // its new photo
        flow.click(R.id.carMode_buttonStartFirst)
        idle()
        clickChoice(1) // Delete
        confirm()
        // Only the front photo's retaken file is left, and the reopened session holds a single
        // static photo tag.
        waitFor { CarSession.getStaticTags(sessionDir()).map { it.second } == listOf(retaken.second) }
        assertEquals(1, Session.loadExisting(sessionDir())!!.use { it.getStaticPhotoTags().size })
    }

    @Test
    fun additionalPhotosAreTakenWithACategorySavedAndDeleted() {
        val program = Program.launch()
        // a saved session, reopened on its checklist
        val saved = Session.create(folder.root, type = SessionType.CAR)!!
        // The saved session has one configured static photo, so its checklist already has rows.
        runBlocking { saved.configureStaticPhotos(listOf(StaticPhoto.ODOMETER.toStaticPhotoConfig().toTagWithData())) }
        saved.close()
        val flow = launch(
            CarSession.init(program.activity).withOpenPath(saved.directory.absolutePath).withOverview()
                .withAdditionalPhotoCapture(true),
            program
        )
        flow.at(R.id.dest_image_management_fragment)
        flow.tapRow(10) // the additional photos' add element
        flow.at(R.id.dest_capture_additional_photo_fragment)
        flow.shoot()
        flow.at(R.id.dest_preview_additional_photo_fragment)
        flow.findViewById<TextView>(R.id.carMode_tagPreview_typeToggle).performClick()
        idle()
        clickChoice(1) // FEATURES
        // The save button stays disabled until a category is picked.
        waitFor { flow.findViewById<View>(R.id.carMode_buttonEnd).isEnabled } // a category is chosen
        flow.click(R.id.carMode_buttonEnd) // save
        flow.at(R.id.dest_image_management_fragment)
        // Additional photos are stored as unbound tags, and single fails unless exactly one was
        // saved.
        val photo = Session.loadExisting(sessionDir())!!.use { it.getUnboundTags() }.single().tag
        assertEquals(TagCategory.FEATURES.key, photo.category)
        assertTrue(photo.file, Regex("adp_\\d+\\.jpg").matches(photo.file!!))
        // Compares the saved file's second byte with a fixed value, so a missing or empty file
        // also fails.
        assertEquals(0xD8.toByte(), File(sessionDir(), photo.file!!).readBytes()[1])

        // deleted from its preview, opened from the checklist
        flow.tapRow(3, 1)
        flow.at(R.id.dest_preview_additional_photo_fragment)
        flow.click(R.id.carMode_buttonStartFirst)
        idle()
        clickChoice(2) // Delete
        confirm()
        flow.at(R.id.dest_image_management_fragment)
        // After the delete, the reloaded session has no unbound tags.
        assertEquals(emptyList<Any>(), Session.loadExisting(sessionDir())!!.use { it.getUnboundTags() })
    }
}
