/*
 * Checks that takePicture saves a JPEG to the given file, with the SDK version, a date and a width
 * of 1920 in its EXIF data. It also checks that when the still capture never comes back, the
 * failure callback fires only after the timeout and the success callback does not.
 */
package com.beltevik.sdk.camerax.controls

import android.hardware.camera2.CaptureRequest
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import com.beltevik.sdk.camerax.CameraDevices
import com.beltevik.sdk.camerax.usecase.PictureUseCase
import com.beltevik.sdk.common.FyuseSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PictureCaptureControlTest {

    @Test
    fun takePictureWritesTheJpegWithItsExifAndFailsOnTimeout() {
        val app = RuntimeEnvironment.getApplication()
        val (camera, _) = CameraDevices.start(app, PictureUseCase)
        val control = camera.requireControl<PictureCaptureControl>()
        val saved = CopyOnWriteArrayList<File>()
        val failures = CopyOnWriteArrayList<Unit>()
        val target = File(app.filesDir, "picture.jpg")

        control.takePicture(target, { saved.add(it) }, { failures.add(Unit) })
        // Only the success callback should fire here, with the target file.
        assertTrue(CameraDevices.await { saved.isNotEmpty() })
        assertEquals(target, saved.single())
        // a still capture into the JPEG reader alone
        assertTrue(CameraDevices.requests.any {
            it.get(CaptureRequest.CONTROL_CAPTURE_INTENT) == CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE && it.targets.size == 1
        })
        val bytes = target.readBytes()
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        val exif = ExifInterface(target.absolutePath)
        // The Software tag must end with the SDK version, after " - ".
        assertTrue(exif.getAttribute(ExifInterface.TAG_SOFTWARE)!!.endsWith(" - ${FyuseSDK.getVersion()}"))
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME))
        assertEquals(1920, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0))

        // the camera loses the next still capture: the timeout reports the failure
        CameraDevices.dropCaptures = true
        control.takePicture(File(app.filesDir, "lost.jpg"), { saved.add(it) }, { failures.add(Unit) })
        // Half a second of real waiting shows that the failure is not reported early.
        CameraDevices.await(500) { false }
        assertTrue(failures.isEmpty())
        // Advancing the main looper's clock by five seconds fires the timeout queued there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(1, failures.size)
        // There is still only one saved file, because the lost capture never reaches the success
        // callback.
        assertEquals(1, saved.size)
    }
}
