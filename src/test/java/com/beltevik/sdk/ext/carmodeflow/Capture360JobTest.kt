package com.beltevik.sdk.ext.carmodeflow

import android.app.Activity
import android.content.DialogInterface
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.beltevik.sdk.camerax.CameraDevices
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.model.CaptureEvent
import com.beltevik.sdk.ext.carmodeflow.CarFlowDevice.destination
import com.beltevik.sdk.ext.carmodeflow.CarFlowDevice.hold
import com.beltevik.sdk.ext.carmodeflow.CarFlowDevice.navController
import com.beltevik.sdk.ext.carmodeflow.CarFlowDevice.startCamera
import com.beltevik.sdk.ext.carmodeflow.CarFlowDevice.waitFor
import com.beltevik.sdk.ext.carmodeflow.internal.ui.Capture360Fragment
import com.beltevik.sdk.ext.carmodeflow.model.ValidationRule
import com.beltevik.sdk.ext.taggingcapture.recordFrames
import com.beltevik.sdk.viewer.view.FyuseView
import com.beltevik.sdk.common.ext.internal.FyuseFileHelper
import beltevik.vislib.FyuseContainerType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** Job 1: the 360 walk-around, from CarSession's start, on a device held in landscape. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class Capture360JobTest {
    @get:Rule val folder = TemporaryFolder()

    @After fun close() = CarFlowDevice.close()

    /** The capture screen, past the rotate prompt it opens with, its camera running. */
    private fun openCapture(session: (Activity) -> CarSession): CarSessionNavActivity {
        val activity = CarFlowDevice.start(session).get()
        assertEquals(R.id.dest_rotate_screen_fragment, activity.destination)
        activity.hold(270)
        assertEquals(R.id.dest_capture_360_fragment, activity.destination)
        activity.startCamera()
        return activity
    }

    /** Start, frames, stop (the button takes one click a second); the device is landscape again. */
    private fun CarSessionNavActivity.record() {
        val button = findViewById<View>(R.id.carMode_record)
        button.performClick()
        recordFrames()
        Thread.sleep(1100)
        button.performClick()
        hold(270)
    }

    private val sessionDir: File get() = folder.root.listFiles()!!.single { it.isDirectory }

    @Test
    fun walkAroundIsRecordedCheckedProcessedAndShown() {
        // the device has room for the processing's workspace
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().cacheDir, 1 shl 20, 1 shl 20, 1 shl 20)
        val activity = openCapture {
            CarSession.init(it).withBasePath(folder.root).withVIN("1HGCM82633A004352")
                .withFyuseQualityValidationRules(ValidationRule.CAR_DETECTED, ValidationRule.LOOP_CLOSED)
                .withAllowSkipFailedFyuseValidation(true)
        }
        activity.record()
        // the capture is the session's main capture; nothing in it shows a car or a closed loop
        waitFor(1500) { activity.destination == R.id.dest_preview_quality_failed_fragment }
        assertTrue(File(sessionDir, "fyuse.fyu").exists())
        assertFalse(File(sessionDir, "fyuse.fyu.tmp").exists())
        val failures = activity.findViewById<ViewGroup>(R.id.carMode_validatorOutput)
        assertEquals(listOf(R.string.fyu_validation_car_detected, R.string.fyu_validation_loop_closed).map(activity::getString),
            (0 until failures.childCount).map { (failures.getChildAt(it) as TextView).text.toString() })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.carMode_validatorOutputButtonRetry).visibility)

        // ignored: processing, then the preview (PreviewFragment)
        val shown = mutableListOf<Int>()
        activity.navController.addOnDestinationChangedListener { _, destination, _ -> shown += destination.id }
        activity.findViewById<View>(R.id.carMode_validatorOutputButtonIgnore).performClick()
        waitFor { R.id.dest_processing_fragment in shown }

        // the checklist's main-capture row opens the 360 review: the capture, retake and done;
        // retake, confirmed, captures again
        activity.navController.navigate(R.id.dest_preview_360_fragment, Bundle())
        val retake = { activity.findViewById<TextView>(R.id.carMode_buttonStartFirst) }
        waitFor { retake()?.text?.toString() == activity.getString(R.string.fyu_retake) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.carMode_buttonEnd).visibility)
        // it processes the capture (the container takes the stabilizer's type), then shows it
        assertTrue(CameraDevices.await(60000) { FyuseFileHelper.getContainerType(File(sessionDir, "fyuse.fyu")) == FyuseContainerType.SEQ_STABILIZED })
        waitFor(1500) { activity.findViewById<FyuseView>(R.id.carMode_fyuseMainPreview).currentFyuseId != null }
        retake().performClick()
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        shown.clear()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { R.id.dest_capture_360_fragment in shown }
    }

    /** Also: with the wide angle forced, the device's wide back camera records. */
    @Test
    fun recordingOnlyReturnsTheRecordedPath() {
        val activity = openCapture {
            val wide = CameraDevices.backCamera().also { c -> shadowOf(c).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(2.2f)) }
            shadowOf(it.getSystemService(CameraManager::class.java)).addCamera("2", wide)
            CarSession.init(it).withBasePath(folder.root).withRecordingOnly(true).withForceWideAngleCamera(true)
                .withFyuseQualityValidationRules(ValidationRule.CAR_DETECTED)
        }
        assertEquals("2", CameraDevices.openSessions().single().session.device.id)
        activity.record()
        waitFor(1500) { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val recorded = File(shadowOf(activity).resultIntent.getStringExtra("RESULT_EXTRA_RECORDED_PATH")!!)
        assertEquals(File(sessionDir, "fyuse.fyu"), recorded)
        assertTrue(recorded.length() > 0)
    }

    /** A recording the camera's validation rejects goes to the review with its file in the session folder. */
    @Test
    fun validationFailureReviewIgnoredReturnsTheSessionsRecording() {
        val activity = openCapture {
            CarSession.init(it).withBasePath(folder.root).withRecordingOnly(true).withAllowSkipFailedFyuseValidation(true)
        }
        val capture = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager
            .primaryNavigationFragment as Capture360Fragment
        capture.recordingEventListener!!.invoke(
            CameraRecordingEvent.CaptureEvent(CaptureEvent.captureFailed("CAPTURE_FAILED. Validation failed."))
        )
        waitFor { activity.destination == R.id.dest_preview_quality_failed_fragment }
        activity.findViewById<View>(R.id.carMode_validatorOutputButtonIgnore).performClick()
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(File(sessionDir, "fyuse.fyu.tmp").absolutePath,
            shadowOf(activity).resultIntent.getStringExtra("RESULT_EXTRA_RECORDED_PATH"))
    }
}
