/*
 * Tests PreviewFragment on a saved session. It covers publishing while offline, cancelling a
 * publish, publishing that ends at the licence refusal, deleting, and saving. Each case builds a
 * processed capture with FyuseDataManager, stores it as the main capture of a new Session, starts
 * CarSession with withOpenPath, and waits for the checklist. The Before step wires up WorkManager,
 * points ApiPaths at a local UploadServer through a system property and sets a config flag; After
 * clears the property and the flag. The server's log shows whether any PUT request went out.
 */
package com.beltevik.sdk.ext.carmodeflow

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import beltevik.vislib.FyuseContainerType
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.ext.internal.Constants
import com.beltevik.sdk.common.ext.internal.FyuseDataManager
import com.beltevik.sdk.common.ext.internal.util.FyuseSetup
import com.beltevik.sdk.common.internal.ApiKeys
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.beltevik.sdk.ext.carmodeflow.list.CarModeFyuseViewHolder
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionType
import com.beltevik.sdk.ext.sessionshare.share.SessionShare
import com.beltevik.sdk.ext.taggingcapture.clickChoice
import com.beltevik.sdk.ext.taggingcapture.waitFor
import com.seldabex.manheimconcierge.Program
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.upload.UploadServer
import java.io.File

/**
 * Job: the preview of a session (PreviewFragment) publishes it (CarSessionShare, to the licence's
 * refusal), cancels a publish, saves (RESULT_OK with the extras CarSessionContract reads) and
 * deletes it (code 6).
 */
@RunWith(RobolectricTestRunner::class)
class CarSessionPreviewTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: UploadServer
    private lateinit var program: Program

    @Before
    fun start() {
        program = Program.launch()
        // WorkManager as the manifest's androidx.startup provider starts it (see SessionJobsTest)
        val configuration = Configuration.Builder().build()
        // Installs the WorkManager instance directly, so that upload work can be enqueued in the
        // test.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor)))
        server = UploadServer.start()
        // Every API request goes to the local server, whose base URL is passed through this system
        // property.
        System.setProperty(ApiPaths.BASE_URL_PROPERTY, server.baseUrl())
        // CLIENT_KEY_C is set to true for each test and removed again in stop.
        FyuseSDK.getConfig().putBoolean(ApiKeys.CLIENT_KEY_C, true)
    }

    @After
    fun stop() {
        System.clearProperty(ApiPaths.BASE_URL_PROPERTY)
        FyuseSDK.getConfig().remove(ApiKeys.CLIENT_KEY_C)
    }

    /** A saved session with its processed 360 capture, opened by the host app: the flow shows its checklist. */
    private fun open(publishing: Boolean): Pair<CarSessionNavActivity, File> {
        val workspace = folder.newFolder()
        val fyuse = FyuseSetup.create().apply { setNumberOfFrames(2); setEndFrame(1) }
        FyuseDataManager(workspace).use {
            it.attachFyuse(fyuse)
            it.saveThumbnail(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), fyuse)
            // saveAs must succeed, or the session would have no processed capture to copy.
            assertTrue(it.saveAs(FyuseContainerType.PROCESSED))
        }
        val dir = runBlocking {
            Session.create(folder.newFolder(), type = SessionType.CAR)!!.use {
                it.setCid(VIN)
                // Copies the processed file into the session folder as fyuse.fyu and saves it as
                // the main capture.
                it.saveMainCapture(File(workspace, Constants.FYUSE_FILE_NAME).copyTo(File(it.directory, "fyuse.fyu")))
                it.directory
            }
        }
        CarSession.init(program.activity).withOpenPath(dir.absolutePath).withPublishing(publishing).start()
        val intent = shadowOf(program.activity).nextStartedActivity
        val activity = Robolectric.buildActivity(CarSessionNavActivity::class.java, intent).setup().get()
        waitFor { activity.destination == R.id.dest_image_management_fragment }
        // The session directory is returned with the activity, so tests can check it on disk.
        return activity to dir
    }

    private val CarSessionNavActivity.nav
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
    private val CarSessionNavActivity.destination get() = nav.currentDestination?.id
    private fun CarSessionNavActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The checklist's 360 capture item opens the preview. */
    private fun CarSessionNavActivity.openPreview() {
        val list = findViewById<RecyclerView>(R.id.carMode_recyclerView)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        // Waits until the list has rows, then clicks the first row whose view type is the
        // capture's.
        waitFor { list.adapter!!.itemCount > 0 }
        (0 until list.adapter!!.itemCount).first { list.adapter!!.getItemViewType(it) == CarModeFyuseViewHolder.VIEW_TYPE }
            .let { list.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        // Waits for both the preview destination and a non-empty end button text before going on.
        waitFor { destination == R.id.dest_preview_fragment && text(R.id.carMode_buttonEnd).isNotEmpty() }
        // the checklist's processing result loads the capture into the preview
        waitFor { findViewById<View>(R.id.carMode_fyuseMainPreview).alpha == 1f }
    }

    private fun answerDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    }

    @Test
    fun previewPublishesUntilTheRefusalCancelsDeletesAndSaves() {
        val (activity, dir) = open(publishing = true)
        activity.openPreview()
        // With publishing on, the end button reads Publish.
        assertEquals(context.getString(R.string.fyu_publish), activity.text(R.id.carMode_buttonEnd))

        // no validated network yet: the upload waits, publishing shows, the end button cancels it
        activity.findViewById<TextView>(R.id.carMode_buttonEnd).performClick()
        waitFor { activity.text(R.id.carMode_buttonEnd) == context.getString(R.string.fyu_cancel) }
        assertTrue(activity.text(R.id.carMode_uploadProgressText).startsWith(context.getString(R.string.fyu_publishing)))
        // Review stays disabled while publishing is in progress.
        assertFalse(activity.findViewById<TextView>(R.id.carMode_buttonStartFirst).isEnabled)
        waitFor(rounds = 1000) { SessionShare.isUploading(dir) }
        activity.findViewById<TextView>(R.id.carMode_buttonEnd).performClick()
        waitFor { activity.destination == R.id.dest_alert_dialog_fragment }
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        // After confirming the cancel, the button must show Publish again and SessionShare must no
        // longer report an upload.
        waitFor(rounds = 1000) { activity.text(R.id.carMode_buttonEnd) == context.getString(R.string.fyu_publish) && !SessionShare.isUploading(dir) }
        assertTrue(activity.findViewById<TextView>(R.id.carMode_buttonEnd).isEnabled)

        // online: the upload runs and stops at the licence check, nothing reaches the server
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
        // The log size is noted so that only requests made after this point are checked.
        val requests = server.log.size
        activity.findViewById<TextView>(R.id.carMode_buttonEnd).performClick()
        waitFor(rounds = 3000) { activity.destination == R.id.dest_alert_dialog_fragment }
        assertEquals(
            context.getString(R.string.fyu_dialog_publish_failed),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        )
        // No PUT was sent after the refusal, and the session isn't marked as uploaded.
        assertEquals(emptyList<String>(), server.log.drop(requests).filter { it.startsWith("PUT ") })
        assertFalse(SessionShare.isUploaded(dir))
        // The negative button dismisses the failure dialog, after which the end button is enabled
        // again.
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        waitFor { activity.findViewById<TextView>(R.id.carMode_buttonEnd).isEnabled }

        // Review > Delete > confirm: the session folder goes and the flow ends with code 6
        activity.findViewById<TextView>(R.id.carMode_buttonStartFirst).performClick()
        waitFor { activity.destination == R.id.dest_action_dialog_fragment }
        clickChoice(0)
        waitFor { activity.destination == R.id.dest_alert_dialog_fragment }
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor(rounds = 1000) { activity.isFinishing }
        assertEquals(6, shadowOf(activity).resultCode)
        // The flow ends with result code 6, and the session folder is gone from disk.
        assertFalse(dir.exists())

        // at the end of a capture the processing screen hands on to the preview; Save ends the flow
        val (saving, saved) = open(publishing = false)
        val toPreview = CarModeFlowDirections.actionToPreview()
        // Pops the checklist inclusively while navigating, so the preview is left as the only
        // screen.
        saving.nav.navigate(toPreview.actionId, toPreview.arguments, NavOptions.Builder().setPopUpTo(R.id.dest_image_management_fragment, true).build())
        // Without publishing, the end button reads Save.
        waitFor { saving.text(R.id.carMode_buttonEnd) == context.getString(R.string.fyu_save) }
        saving.findViewById<TextView>(R.id.carMode_buttonEnd).performClick()
        waitFor { saving.isFinishing }
        val result = CarSessionContract.parse(shadowOf(saving).resultCode, shadowOf(saving).resultIntent)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(saved.absolutePath, result.sessionPath)
        // The result reports one capture and no tags, and its cid is the VIN set when the session
        // was created.
        assertEquals(listOf(1, 0), result.data!!.let { listOf(it.fyuseCaptureCount, it.tagCount) })
        assertEquals(VIN, result.data!!.cid)
    }

    private companion object {
        const val VIN = "1HGCM82633A004352"
    }
}
