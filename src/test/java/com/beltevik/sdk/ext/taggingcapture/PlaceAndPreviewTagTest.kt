/*
 * HostPreviewTagFragment gives the preview screen two categories, as a host subclass would. The
 * place test records a fyuse with captureFyuseTag, opens the place screen on it and checks each
 * tracker against the tap position scaled by the fyuse's camera size. The preview test adds
 * HostPreviewTagFragment to the live nav graph and edits the category and name through the UI. It
 * then polls the session until the saved values appear.
 */
package com.beltevik.sdk.ext.taggingcapture

import android.Manifest
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.FragmentNavigator
import org.robolectric.RuntimeEnvironment
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionType
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.internal.model.TagCategory
import com.beltevik.sdk.ext.taggingcapture.ui.PlaceTagFragment
import com.beltevik.sdk.ext.taggingcapture.ui.PreviewTagFragment
import com.beltevik.sdk.common.ext.internal.FyuseFileHelper
import java.io.File
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.beltevik.sdk.camerax.CameraDevices

/** The preview screen as a host flow subclasses it: with the damage and feature categories. */
class HostPreviewTagFragment : PreviewTagFragment() {
    /**
     * Order matters: choice index 0 in the preview test is DAMAGES.
     */
    override fun tagCategories() = listOf(TagCategory.DAMAGES, TagCategory.FEATURES)
}

/** Jobs 5 and 6: placing a tag on the captured fyuse; previewing and editing a tag. */
@RunWith(RobolectricTestRunner::class)
class PlaceAndPreviewTagTest {
    @get:Rule val folder = TemporaryFolder()

    @org.junit.After fun close() = closeTagScreens()

    @Test
    fun placeTagOnTheCapturedFyuse() {
        val app = RuntimeEnvironment.getApplication()
        // Camera permission and devices are set up here, because captureFyuseTag needs them and
        // this class has no @Before.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CameraDevices.install(app)
        val (fyuseTag, session) = captureFyuseTag(folder.root)

        val activity = launchTagScreen(R.id.dest_tagging_place_tag, fyuseTag, File(session))
        idle()
        // Reached through the nav host's child fragment manager, so the test can read the tap
        // position the screen recorded.
        val place = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment as PlaceTagFragment
        activity.findViewById<TextView>(R.id.carMode_buttonEndElevated).performClick()
        waitFor(1000) { activity.navController.currentDestination?.id == R.id.dest_tagging_next }
        val (placed, _) = activity.handedOn()
        assertTrue(placed.tagTrackers.size >= 5)
        assertEquals(fyuseTag.tag.file, placed.tag.file)
        // vislib's stand-in tracks nothing: every tracker holds the spot placed (a fraction of the camera's frame)
        val spot = place.tapPosition!!
        assertTrue(spot.x.isFinite() && spot.y.isFinite())
        // Trackers are stored as fractions of the fyuse's camera size. For example, a tap at x =
        // 960 on a 1920-wide camera is stored as 0.5, and multiplying back recovers it within
        // 0.01.
        val camera = FyuseFileHelper.loadBundle(File(session, fyuseTag.tag.file!!)).fyuse.cameraSize
        // The tag's reference frame is the frame index of the tap, as a float.
        assertEquals(spot.index.toFloat(), placed.tag.referenceFrame)
        placed.tagTrackers.forEach {
            assertEquals(spot.x, it.x * camera.width.toFloat(), 0.01f)
            assertEquals(spot.y, it.y * camera.height.toFloat(), 0.01f)
        }
    }

    @Test
    fun categoryAndNameEditsAreSavedToTheSession() {
        val session = Session.create(folder.root, type = SessionType.values().first())!!
        val tag = runBlocking {
            session.saveTagData(session.getUnboundCapture().id, TagWithData(Tag(name = "old")))
            session.getUnboundTags().single()
        }
        // Starts on dest_tagging_next, then a preview destination with id 1 is added to the graph
        // and opened with the tag and the session path as arguments.
        val activity = launchTagScreen(R.id.dest_tagging_next, tag, session.getSessionDirectory())
        val preview = activity.navController.navigatorProvider.getNavigator(FragmentNavigator::class.java)
            .createDestination().apply { id = 1; className = HostPreviewTagFragment::class.java.name }
        activity.navController.graph.addDestination(preview)
        activity.navController.navigate(1, bundleOf("tag" to tag, "sessionPath" to session.getSessionDirectory().absolutePath))
        idle()

        activity.findViewById<TextView>(R.id.carMode_tagPreview_typeToggle).performClick()
        idle()
        clickChoice(0) // DAMAGES, the host's first category
        // The chosen category fills the chip group with six chips; the chip at index 1 is Dent.
        waitFor { activity.findViewById<ChipGroup>(R.id.carMode_tagPreview_chipGroup).childCount == 6 }
        activity.findViewById<ChipGroup>(R.id.carMode_tagPreview_chipGroup).getChildAt(1).performClick() // Dent
        // Reloads the session on each poll so the check sees what the screen saved: name Dent,
        // category "damages".
        waitFor {
            runBlocking { session.reload() }
            session.getUnboundTags().single().tag.let { it.name == "Dent" && it.category == "damages" }
        }
    }
}
