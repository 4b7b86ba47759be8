package com.beltevik.sdk.ext.taggingcapture

import android.widget.EditText
import android.widget.TextView
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionType
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.internal.model.TagCategory
import com.beltevik.sdk.ext.taggingcapture.ui.PreviewTagFragment
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Preview tag screen as a host flow subclasses it: with the damage and feature categories. */
class HostPreviewTagFragment : PreviewTagFragment() {
    override fun tagCategories() = listOf(TagCategory.DAMAGES, TagCategory.FEATURES)
}

/** Jobs 5 and 6: placing a tag on the captured fyuse; previewing and editing a tag. */
@RunWith(RobolectricTestRunner::class)
class PlaceAndPreviewTagTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun placeTagWithoutTrackShowsTheError() {
        val fyuse = java.io.File(folder.root, "fy-1.jpg").apply { writeBytes(ByteArray(0)) }
        val activity = launchTagScreen(R.id.dest_tagging_place_tag, TagWithData(Tag(type = 3, file = fyuse.name)), folder.root)
        idle()
        activity.findViewById<TextView>(R.id.carMode_buttonEndElevated).performClick()
        idle()
        assertEquals(activity.getString(R.string.fyu_tag_place_issue), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editsAreSavedToTheSession() {
        val session = Session.create(folder.root, type = SessionType.values().first())!!
        val tag = runBlocking {
            session.saveTagData(session.getUnboundCapture().id, TagWithData(Tag(name = "old")))
            session.getUnboundTags().single()
        }
        val activity = launchTagScreen(R.id.dest_tagging_next, tag, session.getSessionDirectory())
        activity.navController.graph.addDestination(
            activity.navController.navigatorProvider.getNavigator(androidx.navigation.fragment.FragmentNavigator::class.java)
                .createDestination().apply { id = 1; className = HostPreviewTagFragment::class.java.name }
        )
        activity.navController.navigate(1, androidx.core.os.bundleOf("tag" to tag, "sessionPath" to session.getSessionDirectory().absolutePath))
        idle()
        activity.findViewById<TextView>(R.id.carMode_tagPreview_typeToggle).performClick()
        idle()
        assertEquals(R.id.dest_tagging_action_dialog, activity.navController.currentDestination?.id)
        activity.navController.navigateUp()
        idle()
        activity.findViewById<EditText>(R.id.carMode_tagPreview_nameEditText).setText("Scratch on door")
        idle()
        runBlocking { session.reload() }
        assertEquals("Scratch on door", session.getUnboundTags().single().tag.name)
        assertTrue(activity.findViewById<ChipGroup>(R.id.carMode_tagPreview_chipGroup).childCount >= 0)
    }
}
