/*
 * Drives the tagging host activity through its photo, video, fyuse and audio capture screens, with
 * CameraDevices installed as the camera. Each test launches a screen with launchTagScreen and
 * waits with waitFor until navigation reaches dest_tagging_next. It then reads the tag and session
 * folder from handedOn. device runs before each test to grant permissions and install the cameras,
 * and close shuts the screens after. captureFyuseTag and recordFrames are top-level so the
 * place-tag test can reuse the fyuse path.
 */
package com.beltevik.sdk.ext.taggingcapture

import android.Manifest
import android.view.KeyEvent
import android.graphics.Bitmap
import android.view.View
import com.beltevik.sdk.camerax.CameraDevices
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.internal.widget.ProtectedRecordingButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

/** Jobs 1-4: photo, video, fyuse and audio tags are captured into the session folder and handed on. */
@RunWith(RobolectricTestRunner::class)
class CaptureTagsTest {
    /**
     * Each test's session folder, where captured files land and tag file names are resolved.
     */
    @get:Rule val folder = TemporaryFolder()

    @org.junit.After fun close() = closeTagScreens()

    @Before
    fun device() {
        val app = RuntimeEnvironment.getApplication()
        // Granted before any screen launches, covering camera, microphone and storage for all four
        // capture screens.
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        CameraDevices.install(app)
    }

    private fun TaggingHostActivity.record() = findViewById<ProtectedRecordingButton>(R.id.carMode_record)

    @Test
    fun photoTag() {
        val activity = launchTagScreen(R.id.dest_tagging_capture_photo, TagWithData(Tag()), folder.root)
        activity.startCamera()
        activity.record().performClick()
        waitFor(500) { activity.navController.currentDestination?.id == R.id.dest_tagging_next }
        val (tag, session) = activity.handedOn()
        assertEquals(1, tag.tag.type)
        assertEquals("CAPTURE_TAG_PHOTO", tag.tag.captureSource)
        // The tag stores a file name relative to the session folder that handedOn returns.
        val photo = File(session, tag.tag.file!!).readBytes()
        assertEquals(0xFF.toByte(), photo[0])
        assertEquals(0xD8.toByte(), photo[1])
    }

    @Test
    fun videoTag() {
        val activity = launchTagScreen(R.id.dest_tagging_capture_video, TagWithData(Tag()), folder.root)
        activity.startCamera()
        activity.record().performClick()
        // Frames are pushed only once the recording indicator shows, so they land in the
        // recording.
        waitFor { activity.findViewById<View>(R.id.carMode_videoRecordText).visibility == View.VISIBLE }
        repeat(10) { CameraDevices.frame() }
        // Waits over a second of wall-clock time before the second click, which stops the
        // recording and produces the .mp4 checked below.
        Thread.sleep(1100) // the button takes one click a second (wall clock)
        activity.record().performClick()
        waitFor(500) { activity.navController.currentDestination?.id == R.id.dest_tagging_next }
        val (tag, session) = activity.handedOn()
        assertEquals(4, tag.tag.type)
        assertTrue(tag.tag.file!!.endsWith(".mp4") && File(session, tag.tag.file!!).length() > 0)
    }

    @Test
    fun fyuseTagByVolumeKey() {
        val (tag, session) = captureFyuseTag(folder.root)
        assertEquals(3, tag.tag.type)
        assertEquals("CAPTURE_TAG_FYUSE", tag.tag.captureSource)
        assertTrue(File(session, tag.tag.file!!).exists())
    }

    @Test
    fun audioOverPhoto() {
        // A 10-byte photo for the audio tag to build on; the tag names it relative to the session
        // folder.
        File(folder.root, "photo.jpg").writeBytes(ByteArray(10))
        val photoTag = TagWithData(Tag(type = 5, file = "photo.jpg"))
        val activity = launchTagScreen(R.id.dest_tagging_capture_audio, photoTag, folder.root)
        idle()
        activity.findViewById<View>(R.id.carMode_audioRecordButton).callOnClick()
        waitFor { activity.findViewById<View>(R.id.carMode_audioRecordButtonCountdown).visibility == View.VISIBLE }
        // ten seconds of recording, then the tag goes on with its audio
        waitFor(600) { activity.navController.currentDestination?.id == R.id.dest_tagging_next }
        val (tag, _) = activity.handedOn()
        // The audio name comes from the photo's name with _audio and .mp3: photo.jpg gives
        // photo_audio.mp3.
        assertEquals("photo_audio.mp3", tag.tag.mediaFile)
    }
}

/** Jobs 3's path, which the place-tag job starts from: a fyuse tag recorded by volume keys. */
fun captureFyuseTag(sessionDir: File): Pair<TagWithData, String> {
    val activity = launchTagScreen(R.id.dest_tagging_capture_fyuse, TagWithData(Tag()), sessionDir)
    activity.startCamera()
    // The first volume-up starts the fyuse recording and the second, after recordFrames, stops it;
    // no KeyEvent is passed.
    activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null)
    recordFrames()
    activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null)
    waitFor(1000) { activity.navController.currentDestination?.id == R.id.dest_tagging_next }
    return activity.handedOn()
}

/** Frames until the recording's raw video (in its workspace) holds 8; its first frame becomes the thumbnail. */
fun recordFrames() {
    var video: File? = null
    // Each round pushes one frame and searches the cache directory for fyuse_raw.mp4. check fails
    // with "no recording" if CameraDevices.await gives up first.
    check(CameraDevices.await {
        CameraDevices.frame()
        video = RuntimeEnvironment.getApplication().cacheDir.walk().firstOrNull { it.name == "fyuse_raw.mp4" }
        CameraDevices.frames(video) >= 8
    }) { "no recording" }
    // A 1920x1080 bitmap is registered at time 0 for the raw video's path, so a metadata retriever
    // on that path gets an image for the first frame.
    ShadowMediaMetadataRetriever.addFrame(video!!.absolutePath, 0, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))
}
