/*
 * Drives the car flow's interior capture against a ThetaDeviceStandIn reached over a shadowed
 * Wi-Fi network, from the checklist through shooting, saving and tagging. Before each test the
 * phone is put on one Wi-Fi network and the theta.host property points at the camera's address;
 * after each test the camera is closed. Tests set the camera's model, API level, storage and
 * battery by writing into theta.state before opening its capture, then check its request log and
 * files. await alternates 50 ms of real sleep with 50 ms of main-looper time, so background work
 * and posted UI messages both advance.
 */
package com.beltevik.sdk.ext.carmodeflow

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeflow.CarFlowDevice.chooseTagType
import com.beltevik.sdk.ext.carmodeflow.CarFlowDevice.startCamera
import com.beltevik.sdk.ext.carmodeflow.camera.storage.FlowState
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.LivePreviewViewModel
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionType
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.clickChoice
import com.beltevik.sdk.ext.taggingcapture.model.TagType
import com.beltevik.sdk.viewer.tap
import com.seldabex.manheimconcierge.Program
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.theta.ThetaDeviceStandIn
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.time.Duration
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/** Job 5: the interior through the THETA 360 camera (its stand-in on this machine, over the shadowed Wi-Fi). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ThetaInteriorTest.WifiNetwork::class])
class ThetaInteriorTest {

    /** The phone's Wi-Fi network: Robolectric's, with the host name lookup that Android's libcore does natively. */
    @Implements(Network::class)
    class WifiNetwork : ShadowNetwork() {
        /**
         * Delegating to the JVM's resolver lets a host name looked up through the Wi-Fi Network
         * resolve on the test machine.
         */
        @Implementation
        fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
    }

    @get:Rule
    val folder = TemporaryFolder()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Created fresh before each test and closed after it; its state, log and files are what the
     * tests set and inspect.
     */
    private lateinit var theta: ThetaDeviceStandIn

    @Before
    fun onTheCamerasWifi() {
        // The stubs/theta folder is resolved against the working directory, the same folder whose
        // shot.jpg the tests compare downloads with.
        theta = ThetaDeviceStandIn(File("stubs/theta"))
        // Set before any flow opens, so code reading the theta.host property finds this camera's
        // address.
        System.setProperty("theta.host", theta.address)
        // the phone is on the camera's Wi-Fi network
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // Dropping the default networks leaves the Wi-Fi added below as the only one.
        connectivity.clearAllNetworks()
        val wifi = ShadowNetwork.newInstance(100)
        connectivity.addNetwork(wifi, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The capabilities carry TRANSPORT_WIFI, so a check for a Wi-Fi transport on this network
        // passes.
        connectivity.setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
    }

    @After
    fun off() = theta.close()

    private fun await(what: String, condition: () -> Boolean) {
        // The deadline is 15 s; on timeout the message includes the camera's request log, which
        // shows how far the exchange got.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: $what ${theta.log}" }
            // The real sleep lets background threads progress; idleFor then runs main-looper tasks
            // due in the next 50 ms, delayed ones included.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** Clicks the checklist's item that follows the header [title] (the list laid out whole). */
    private fun clickItemUnder(list: RecyclerView, title: String) {
        // Measuring 20 000 px tall makes the RecyclerView lay out every row at once, so the header
        // and the row after it are both attached children.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, list.width, 20_000)
        val items = (0 until list.childCount).map { list.getChildAt(it) }
        // The header is the first row holding a view that shows title; the row right after it is
        // the one clicked.
        val header = items.indexOfFirst { item ->
            ArrayList<View>().also { item.findViewsWithText(it, title, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()
        }
        items[header + 1].performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The GL thread's part, which has no EGL here: the photo view's surface is created and sized, one frame drawn. */
    private fun drawSurface(view: GLSurfaceView) {
        // No GL thread runs here, so the renderer is read from GLSurfaceView's private mRenderer
        // field and driven by hand.
        val renderer = GLSurfaceView::class.java.getDeclaredField("mRenderer").apply { isAccessible = true }
            .get(view) as GLSurfaceView.Renderer
        // Every GL10 call on this proxy returns null, letting the renderer run its create, resize
        // and draw steps with no GL context.
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        // The size passed is the view's own, the same coordinates the later tap uses.
        renderer.onSurfaceChanged(gl, view.width, view.height)
        renderer.onDrawFrame(gl)
    }

    private lateinit var session: Session
    private lateinit var nav: CarSessionNavActivity
    /**
     * Looked up on each access, from whichever activity nav holds at that moment.
     */
    private val host get() = nav.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    private val navController: NavController get() = host.navController

    private fun list(): RecyclerView {
        // The checklist may have no rows right after opening; waiting for adapter items keeps
        // clickItemUnder from laying out an empty list.
        await("the checklist") { (nav.findViewById<RecyclerView>(R.id.carMode_recyclerView)?.adapter?.itemCount ?: 0) > 0 }
        return nav.findViewById(R.id.carMode_recyclerView)
    }

    /** A saved session that holds its 360 capture, opened with interior capture: the flow shows its checklist. */
    /** An API-level-1 THETA's capture screen, opened from the checklist and ready to shoot. */
    private fun openOlderTheta(): View {
        // An older model and API level 1 are set before opening; the shot test on this path
        // expects startSession, _getLivePreview and getImage in the log.
        theta.state.put("model", "RICOH THETA S").put("apiLevel", 1)
        openChecklist()
        clickItemUnder(list(), nav.getString(R.string.fyu_theta_interior_header))
        val record = nav.findViewById<View>(R.id.carMode_record)
        // Record becoming visible is taken as the sign that the capture is ready.
        await("connected, storage and battery checked") { record.visibility == View.VISIBLE }
        return record
    }

    private fun openChecklist() {
        val program = Program.launch()
        // TemporaryFolder.newFolder fails if the folder already exists, so this runs at most once
        // per test.
        session = Session.create(folder.newFolder("sessions"), type = SessionType.CAR)!!
        // The session gets a main capture, then is closed before the flow opens it again by path.
        runBlocking { session.saveMainCapture(File(session.directory, "fyuse.fyu")) }
        session.close()
        CarSession.init(program.activity).withOpenPath(session.directory.absolutePath)
            .withInteriorCapture(true).withTaggingFlow(true).start()
        // Starting the flow only queues an intent on the launching activity; that next started
        // intent is used to build the nav activity here.
        nav = Robolectric.buildActivity(CarSessionNavActivity::class.java, shadowOf(program.activity).nextStartedActivity)
            .setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theInteriorIsShotOnTheThetaSavedAndTagged() {
        openChecklist()
        // Taken from the activity, so it is the flow-wide model whose session is checked after
        // each save.
        val flow = ViewModelProvider(nav).get(CarModeFlowViewModel::class.java)

        // the checklist's interior item opens the THETA capture, which connects to the camera
        clickItemUnder(list(), nav.getString(R.string.fyu_theta_interior_header))
        assertEquals(R.id.dest_capture_interior_fragment, navController.currentDestination!!.id)
        // The capture fragment is the nav host's primary child; its LivePreviewViewModel holds the
        // connection state and device info.
        val capture = host.childFragmentManager.primaryNavigationFragment!!
        val live = ViewModelProvider(capture).get(LivePreviewViewModel::class.java)
        val record = nav.findViewById<View>(R.id.carMode_record)
        await("connected, storage and battery checked") {
            live.connectionState.value is FlowState.ConnectedState && record.visibility == View.VISIBLE
        }
        assertEquals("RICOH THETA Z1", live.activeDeviceInfo!!.model)
        // The log shows the connector asked for live preview, options and state before reporting
        // connected.
        assertTrue(theta.log.containsAll(listOf("POST camera.getLivePreview", "POST camera.getOptions", "POST /osc/state")))

        // its live preview plays: the view reads the motion JPEG's frames (a gap of 2 s would disconnect it)
        val preview = nav.findViewById<SurfaceView>(R.id.carMode_thetaPreview)
        assertEquals(View.VISIBLE, preview.visibility)
        // Fires the holder callbacks by hand, so the preview's surface counts as created and
        // frames can be drawn.
        shadowOf(preview).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(preview.holder) }
        // 2.5 s is longer than the 2 s gap, so a connection still up afterwards means frames kept
        // arriving.
        Thread.sleep(2_500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(live.connectionState.value is FlowState.ConnectedState)

        // the shot: taken on the camera, downloaded into the session with its orientation, deleted on the camera
        record.performClick()
        await("the preview of the shot") { navController.currentDestination!!.id == R.id.dest_preview_interior_fragment }
        val shot = File(session.directory, "THETA.jpg")
        assertTrue(shot.readBytes().contentEquals(File("stubs/theta/shot.jpg").readBytes()))
        // The orientation is stored beside the photo under the same base name, THETA.json.
        val pose = JSONObject(File(session.directory, "THETA.json").readText())
        assertEquals(listOf(90.0, -1.5, 2.5), listOf(pose.getDouble("yaw"), pose.getDouble("roll"), pose.getDouble("pitch")))
        // An empty file list on the camera means the shot was deleted there after the download.
        assertTrue(theta.files.isEmpty())

        // saved as the session's interior capture, back on the checklist
        nav.findViewById<TextView>(R.id.carMode_buttonEnd).also { assertEquals(nav.getString(R.string.fyu_save), it.text) }.performClick()
        await("the checklist") { navController.currentDestination!!.id == R.id.dest_image_management_fragment }
        // Read from the flow's own session, since the session created at setup was closed.
        assertEquals("THETA.jpg", flow.session.interiorCapture!!.file)

        // an interior tag: placed where the user taps the photo, then handed on to its type
        clickItemUnder(list(), nav.getString(R.string.fyu_list_flow_interior_tags_section))
        assertEquals(R.id.dest_place_interior_tag_fragment, navController.currentDestination!!.id)
        val photo = nav.findViewById<GLSurfaceView>(R.id.carMode_thetaCapture)
        // viewerState being set means the photo is loaded, so the surface can be drawn and tapped.
        await("the photo") { flow.viewerState != null }
        drawSurface(photo)
        // The tracker checks below allow 0.05 either side of 0.5 for this centre tap.
        tap(photo, photo.width / 2f, photo.height / 2f)
        shadowOf(Looper.getMainLooper()).idle()
        nav.findViewById<TextView>(R.id.carMode_buttonEndElevated).also { assertTrue(it.isEnabled) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.dest_select_interior_tag_type_fragment, navController.currentDestination!!.id)
        // The placed tag travels as the destination's tag argument; its single tracker holds the
        // tap's normalized position.
        val tracker = (navController.currentBackStackEntry!!.arguments!!.getSerializable("tag") as TagWithData).tagTrackers.single()
        assertEquals(0.5f, tracker.x, 0.05f)
        assertEquals(0.5f, tracker.y, 0.05f)

        // its type on the flow's tag type screen: an audio tag, recorded over the photo it takes first
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        nav.chooseTagType(TagType.AUDIO)
        assertEquals(R.id.dest_capture_audio_photo_interior_tag_fragment, navController.currentDestination!!.id)
        nav.startCamera()
        nav.findViewById<View>(R.id.carMode_record).performClick()
        // The photo taken first hands on to the audio recorder screen.
        await("the audio recorder") { navController.currentDestination!!.id == R.id.dest_capture_audio_interior_tag_fragment }
        val recordAudio = nav.findViewById<View>(R.id.carMode_audioRecordButton)
        // Two clicks: the first starts recording, shown by the countdown, the second stops it.
        recordAudio.callOnClick()
        await("the recording") { nav.findViewById<View>(R.id.carMode_audioRecordButtonCountdown).visibility == View.VISIBLE }
        recordAudio.callOnClick()
        await("the tag's preview") {
            // The toggle can appear after the destination changes, so both are awaited.
            navController.currentDestination!!.id == R.id.dest_preview_interior_tag_fragment &&
                nav.findViewById<View>(R.id.carMode_tagPreview_typeToggle) != null
        }

        // a category, then saved to the interior capture
        nav.findViewById<View>(R.id.carMode_tagPreview_typeToggle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        clickChoice(0)
        await("the save button") { nav.findViewById<View>(R.id.carMode_buttonEnd).isEnabled }
        nav.findViewById<View>(R.id.carMode_buttonEnd).performClick()
        await("the checklist") { navController.currentDestination!!.id == R.id.dest_image_management_fragment }
        val tag = flow.session.getInteriorTags().single().tag
        assertEquals("CAPTURE_TAG_AUDIO", tag.captureSource)
        assertTrue(File(session.directory, tag.file!!).length() > 0)
        // The audio file takes the photo's name with _audio.mp3 in place of its extension.
        assertEquals(tag.file!!.substringBeforeLast('.') + "_audio.mp3", tag.mediaFile)
        // The folder query finds the one interior tag too, and the main capture has none.
        assertEquals(1, CarSession.getThetaTags(session.directory).size)
        assertTrue(flow.session.getMainCaptureTags().isEmpty())
    }

    @Test
    fun anOlderThetaShootsInItsSession() {
        val record = openOlderTheta()
        record.performClick()
        await("the preview of the shot") { navController.currentDestination!!.id == R.id.dest_preview_interior_fragment }
        assertTrue(File(session.directory, "THETA.jpg").readBytes().contentEquals(File("stubs/theta/shot.jpg").readBytes()))
        assertTrue(theta.files.isEmpty())
        assertTrue(theta.log.containsAll(listOf("POST camera.startSession", "POST camera._getLivePreview", "POST camera.getImage", "POST camera.delete")))
    }

    @Test
    fun anOlderThetaShootsInANewSessionAfterClosingTheIdleOne() {
        val record = openOlderTheta()
        // the camera has closed the idle session: the connector still holds its id
        val live = ViewModelProvider(host.childFragmentManager.primaryNavigationFragment!!).get(LivePreviewViewModel::class.java)
        val connector = live.activeConnector!!
        // Writing the private sessionId leaves the connector with an id the camera no longer
        // holds, so the shot needs a new session.
        connector.javaClass.getDeclaredField("sessionId").apply { isAccessible = true }.set(connector, "SID_0000")
        record.performClick()
        await("the preview of the shot") { navController.currentDestination!!.id == R.id.dest_preview_interior_fragment }
        assertTrue(File(session.directory, "THETA.jpg").readBytes().contentEquals(File("stubs/theta/shot.jpg").readBytes()))
    }

    @Test
    fun aFullCameraBlocksTheShotAndALowBatteryWarns() {
        openChecklist()
        val record = { nav.findViewById<View>(R.id.carMode_record) }
        fun openCapture() {
            clickItemUnder(list(), nav.getString(R.string.fyu_theta_interior_header))
            // Opening ends once a dialog shows, the alert about the camera's state.
            await("the camera's state checked") { ShadowDialog.getLatestDialog()?.isShowing == true }
        }

        // storage for fewer than 5 photos: the storage-full alert, no record button; its Back leaves the capture
        theta.state.put("remainingPictures", 4)
        openCapture()
        val full = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(View.GONE, record().visibility)
        full.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        await("back on the checklist") { navController.currentDestination!!.id == R.id.dest_image_management_fragment }

        // a battery under 25 %: the low-battery alert, the shot stays possible
        theta.state.put("remainingPictures", 100).put("batteryLevel", 0.2)
        openCapture()
        // The dialog showing must be a new one, not the storage alert.
        assertTrue(ShadowDialog.getLatestDialog() !== full)
        await("the record button") { record().visibility == View.VISIBLE }
        // The low-battery alert is the alert dialog destination, with the record button already
        // visible.
        assertEquals(R.id.dest_alert_dialog_fragment, navController.currentDestination!!.id)
    }
}
