package com.beltevik.sdk.ext.carmodeflow

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.camerax.CameraDevices
import com.beltevik.sdk.ext.carmodeflow.CarFlowDevice.chooseTagType
import com.beltevik.sdk.ext.carmodeflow.CarFlowDevice.startCamera
import com.beltevik.sdk.ext.carmodeflow.internal.model.damage.DamageLocation
import com.beltevik.sdk.ext.carmodeflow.internal.model.damage.SedanLocationMap
import com.beltevik.sdk.ext.carmodeflow.internal.ui.TagNavDirections
import com.beltevik.sdk.ext.carmodeflow.list.EntryListAdapter
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.widget.DamageTagView
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.entities.CaptureType
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionType
import com.beltevik.sdk.ext.taggingcapture.captureFyuseTag
import com.beltevik.sdk.ext.taggingcapture.clickChoice
import com.beltevik.sdk.ext.taggingcapture.closeTagScreens
import com.beltevik.sdk.ext.taggingcapture.idle
import com.beltevik.sdk.ext.taggingcapture.model.TagType
import com.beltevik.sdk.ext.taggingcapture.waitFor
import com.beltevik.sdk.viewer.tap
import com.seldabex.manheimconcierge.Program
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.io.File

/**
 * Job 4: on a saved session's checklist, a tag is placed on the main capture, its type chosen and
 * its video recorded (the device in landscape), then previewed and saved to the main capture; a damage tag's photo is saved to
 * the exterior damage capture; a damage location is picked on the sedan's location map.
 */
@RunWith(RobolectricTestRunner::class)
class CarSessionTagsTest {
    @get:Rule val folder = TemporaryFolder()

    @After fun close() {
        started.forEach { it.pause().stop().destroy() }
        started.clear()
        closeTagScreens()
    }

    private lateinit var nav: CarSessionNavActivity
    private val started = mutableListOf<org.robolectric.android.controller.ActivityController<CarSessionNavActivity>>()

    /** The flow the host app starts, on the session at [dir]. */
    /** A car session in the sessions folder whose main capture is a fyuse the camera recorded. */
    private fun sessionWithMainCapture(): Pair<File, Session> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val base = folder.newFolder("sessions")
        val session = Session.create(base, type = SessionType.CAR)!!
        val (fyuse, _) = captureFyuseTag(session.getSessionDirectory())
        runBlocking { session.saveMainCapture(File(session.getSessionDirectory(), fyuse.tag.file!!)) }
        closeTagScreens()
        return base to session
    }

    private fun open(program: Program, session: CarSession, dir: File) {
        close()
        session.withOpenPath(dir.absolutePath).start()
        started += Robolectric.buildActivity(CarSessionNavActivity::class.java, shadowOf(program.activity).nextStartedActivity).setup()
        nav = started.last().get()
        idle()
        assertEquals(R.id.dest_image_management_fragment, at)
    }
    private val navController: NavController
        get() = (nav.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
    private val at get() = navController.currentDestination?.id

    private fun <T : View> view(id: Int): T = nav.findViewById(id)

    /** Taps the checklist's "add" row of the section whose add value is [value]. */
    @Suppress("UNCHECKED_CAST")
    private fun addOnChecklist(value: Int) {
        val list = view<RecyclerView>(R.id.carMode_recyclerView)
        val entries = EntryListAdapter::class.java.getDeclaredField("entries").apply { isAccessible = true }
            .get(list.adapter) as List<com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue<*>>
        waitFor { entries.any { it.value == value } }
        val position = entries.indexOfLast { it.value == value }
        list.scrollToPosition(position)
        idle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** The camera's session opens on the capture screen shown. */
    @Test
    fun tagsAndDamageTagsOnTheMainCapture() {
        // the device is held in landscape, as its accelerometer tells
        RuntimeEnvironment.setQualifiers("+land")
        val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val program = Program.launch()
        val (base, session) = sessionWithMainCapture()

        val dir = session.getSessionDirectory()
        open(program, CarSession.init(program.activity).withBasePath(base).withTaggingFlow(true), dir)

        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(floatArrayOf(9.8f, 0f, 0f)).build()
        )

        // a tag: placed on the main capture, then its type (a video) chosen and recorded
        addOnChecklist(1)
        assertEquals(R.id.dest_place_tag_fragment, at)
        view<TextView>(R.id.carMode_buttonEndElevated).performClick()
        waitFor(1000) { at == R.id.dest_preview_tag_fragment }
        view<View>(R.id.carMode_buttonStartFirst).performClick() // Edit
        idle()
        clickChoice(0) // Retake: a tag without a capture gets its type chosen
        waitFor { at == R.id.dest_select_tag_type_fragment }
        nav.chooseTagType(TagType.VIDEO)
        assertEquals(R.id.dest_capture_video_tag_fragment, at)
        nav.startCamera()
        view<View>(R.id.carMode_record).performClick()
        waitFor { view<View>(R.id.carMode_videoRecordText).visibility == View.VISIBLE }
        repeat(10) { CameraDevices.frame() }
        Thread.sleep(1100) // the button takes one click a second (wall clock)
        view<View>(R.id.carMode_record).performClick()
        waitFor(500) { at == R.id.dest_preview_tag_fragment }

        // the sedan's location map picks where a damage is
        var picked: DamageLocation? = null
        nav.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!
            .setFragmentResultListener("location") { _, result -> picked = result.getSerializable("result") as DamageLocation }
        navController.navigate(TagNavDirections.toDamageTagSelection("location", SedanLocationMap()))
        idle()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        val map = dialog.findViewById<DamageTagView>(R.id.damage_tag_view)
        map.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(648, View.MeasureSpec.EXACTLY))
        map.layout(0, 0, 1000, 648)
        tap(map, 0.925f * 1000, 0.5f * 648) // the front bumper
        dialog.findViewById<View>(R.id.button).performClick()
        waitFor { picked != null }
        assertEquals("F_BUMPER", picked!!.key)

        // preview: a category, then Save puts the tag on the main capture
        view<View>(R.id.carMode_tagPreview_typeToggle).performClick()
        idle()
        clickChoice(0)
        waitFor { view<View>(R.id.carMode_buttonEnd).isEnabled }
        view<View>(R.id.carMode_buttonEnd).performClick()
        waitFor { at == R.id.dest_image_management_fragment }
        runBlocking { session.reload() }
        val tag = session.getMainCaptureTags().single()
        assertEquals(emptyList<Any>(), session.getUnboundTags()) // the category's edit didn't add it twice
        assertEquals("CAPTURE_TAG_VIDEO", tag.tag.captureSource)
        assertTrue(tag.tag.file!!.endsWith(".mp4") && File(session.getSessionDirectory(), tag.tag.file!!).length() > 0)
        assertTrue(tag.tagTrackers.isNotEmpty())

        // a damage tag (an inspection): its photo, previewed and saved to the exterior damage capture
        open(program, InspectSession.init(program.activity).withEnableCarInspection(true)
            .withDamageTagTypeChoices(listOf(TagType.PHOTO)).withBasePath(base), dir)
        addOnChecklist(6)
        assertEquals(R.id.dest_capture_photo_damage_tag_fragment, at)
        nav.startCamera()
        view<View>(R.id.carMode_record).performClick()
        waitFor(500) { at == R.id.dest_preview_damage_tag_fragment }
        view<View>(R.id.carMode_buttonEnd).performClick()
        waitFor { at == R.id.dest_image_management_fragment }
        runBlocking { session.reload() }
        val damage = session.getTagsForCapture(session.getCapture(CaptureType.EXTERIOR_DAMAGE)).single()
        assertTrue(File(session.getSessionDirectory(), damage.tag.file!!).length() > 0)
    }

    /** The publishing's states lock the tag preview's controls; ready again, they come back as they were. */
    @Test
    fun tagPreviewControlsComeBackAfterThePublishingsProgress() {
        val program = Program.launch()
        val (base, session) = sessionWithMainCapture()
        open(program, CarSession.init(program.activity).withBasePath(base).withTaggingFlow(true), session.getSessionDirectory())

        addOnChecklist(1)
        view<TextView>(R.id.carMode_buttonEndElevated).performClick()
        waitFor(1000) { at == R.id.dest_preview_tag_fragment }
        view<View>(R.id.carMode_tagPreview_typeToggle).performClick()
        idle()
        clickChoice(0)
        waitFor { view<View>(R.id.carMode_buttonEnd).isEnabled }

        // publishing started, then its progress: locked; ready (-2): Save is enabled again
        val status = ViewModelProvider(nav)[CarModeFlowViewModel::class.java].statusLiveData
        status.value = -1
        status.value = 50
        assertFalse(view<View>(R.id.carMode_buttonEnd).isEnabled)
        status.value = -2
        assertTrue(view<View>(R.id.carMode_buttonEnd).isEnabled)
    }
}
