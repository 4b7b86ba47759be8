/*
 * Drives the VinScanner module's user-facing paths: reading a barcode from a synthetic camera
 * frame, typing on the VIN keyboard, refusing an empty field, the help round trip and the camera
 * permission request. Each test opens the module through openVinScanner, then steps through
 * activities with started, which takes the next for-result request off MainActivity's shadow, and
 * finished, which hands that activity's result back. The promise is read only after finished has
 * idled the program. vinFrame builds the NV21 frame that is fed to the camera's preview callback.
 */
package com.seldabex.manheimconcierge.vinscan

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.core.view.children
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableMap
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code39Writer
import com.oblato.vinwrapper.direct.keyboard.VinKeyboardView
import com.oblato.vinwrapper.direct.ui.CaptureActivity
import com.seldabex.manheimconcierge.Program
import com.seldabex.manheimconcierge.R
import com.seldabex.manheimconcierge.vinscan.ManualVinEntry.ManualEntryActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/** The VinScanner module's jobs, from the program's start, with JavaScript's calls played by Program. */
@RunWith(RobolectricTestRunner::class)
class VinScannerJobsTest {

    @Test
    fun scannerReadsTheVinBarcodeInTheCameraFrame() {
        val program = Program.launch()
        shadowOf(program.application).grantPermissions(Manifest.permission.CAMERA)
        val promise = program.openVinScanner("[false, null]")
        val scanner = program.started(VinScannerActivity::class.java)
        val camera = scanner.camera()
        val size = camera.parameters.previewSize
        // The frame is sized from the camera's own preview size so it matches what the registered
        // preview callback expects, and the shadow camera delivers it to that callback directly.
        shadowOf(camera).invokePreviewCallback(vinFrame(VIN, size.width, size.height))
        program.finished(scanner)
        // scanned is true here and false after manual entry, so it records how the VIN was taken.
        assertEquals(mapOf("vin" to VIN, "scanned" to true), (promise.value as WritableMap).toHashMap())
    }

    @Test
    fun onAnEmulatorTheVinKeyboardTakesTheVin() {
        // The fingerprint is set before launch, and with no camera permission granted, the call is
        // expected to open ManualEntryActivity rather than the scanner.
        ShadowBuild.setFingerprint(EMULATOR)
        val program = Program.launch()
        val promise = program.openVinScanner("""[true, "[A-HJ-NPR-Z0-9]{17}"]""")
        val entry = program.started(ManualEntryActivity::class.java)
        // The keyboard is not in the activity's content view but in a separate window, so it is
        // searched among the window manager's views, and firstNotNullOf throws if no window holds
        // it.
        val keyboard = Shadow.extract<ShadowWindowManagerImpl>(entry.activity.windowManager).views
            .firstNotNullOf { it.findViewById<VinKeyboardView>(R.id.keyboard) }
        val keys = keyboard.children.flatMap { (it as ViewGroup).children }.filterIsInstance<Button>()
        VIN.forEach { c -> keys.first { it.text == c.toString() }.performClick() }
        // The field shows the typed VIN in lowercase, while the promise below resolves with it in
        // capitals.
        assertEquals(VIN.lowercase(), entry.activity.findViewById<EditText>(R.id.vinscan_entry_field).text.toString())
        entry.activity.findViewById<View>(R.id.vinscan_entry_done).performClick()
        program.finished(entry)
        assertEquals(mapOf("vin" to VIN, "scanned" to false), (promise.value as WritableMap).toHashMap())
    }

    @Test
    fun withoutARegexAnEmptyFieldIsNoVin() {
        ShadowBuild.setFingerprint(EMULATOR)
        val program = Program.launch()
        val promise = program.openVinScanner("[false, null]")
        val entry = program.started(ManualEntryActivity::class.java)
        entry.activity.findViewById<View>(R.id.vinscan_entry_done).performClick()
        // Idling lets any pending finish or result run, yet the activity stays open with the
        // invalid-entry error on the field and the promise still pending.
        program.idle()
        assertFalse(entry.activity.isFinishing)
        assertEquals(entry.activity.getString(R.string.vinscan_entry_invalid), entry.activity.findViewById<EditText>(R.id.vinscan_entry_field).error?.toString())
        assertFalse(promise.isSettled)
    }

    @Test
    fun helpOpensTheHelpScreenAndReturningReopensTheScanner() {
        val program = Program.launch()
        shadowOf(program.application).grantPermissions(Manifest.permission.CAMERA)
        val promise = program.openVinScanner("[false, null]")
        val scanner = program.started(VinScannerActivity::class.java)
        scanner.activity.findViewById<View>(R.id.vinscan_capture_help).performClick()
        program.finished(scanner)
        val help = program.started(ScanHelpActivity::class.java)
        help.activity.findViewById<View>(R.id.vinscan_help_back).performClick()
        program.finished(help)
        // started asserts that the next request is the scanner again, so returning from help
        // reopened it.
        program.started(VinScannerActivity::class.java)
        assertFalse(promise.isSettled)
    }

    @Test
    fun withoutTheCameraPermissionTheCheckerAsks() {
        val program = Program.launch()
        val denied = program.openVinScanner("[false, null]")
        program.answerPermissionRequest(PackageManager.PERMISSION_DENIED)
        assertEquals("E_FAILED_TO_SHOW_VIN_SCANNER", denied.errorCode)

        // After the denial rejected the first call, this call is accepted, and the scanner opens
        // once the permission is granted.
        program.openVinScanner("[false, null]")
        program.answerPermissionRequest(PackageManager.PERMISSION_GRANTED)
        program.started(VinScannerActivity::class.java)
    }

    private fun Program.answerPermissionRequest(result: Int) {
        val checker = started(PermissionCheckerActivity::class.java)
        val request = shadowOf(checker.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Granting on the application as well as reporting GRANTED keeps later permission checks
        // in line with the answer given.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        checker.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        finished(checker)
    }
}

internal const val VIN = "1M8GDM9AXKP042788"
private const val EMULATOR = "generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys"

/**
 * args is a JSON array literal passed to the module method as its arguments, and the result is the
 * promise the module settles, read later through value or errorCode.
 */
internal fun Program.openVinScanner(args: String) = call("VinScanner.openVinScanner", JSONArray(args)) as PromiseImpl

/** An activity that MainActivity started for a result, with the request. */
internal class Started<T : Activity>(val request: ShadowActivity.IntentForResult, val activity: T) {
    /**
     * Reads CaptureActivity's private camera field by reflection, since frames must reach that
     * exact Camera instance.
     */
    fun camera() = CaptureActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(activity) as Camera
}

/** Creates and resumes the activity that MainActivity started last, which must be of this type. */
internal fun <T : Activity> Program.started(type: Class<T>): Started<T> {
    // Taking the request off the shadow consumes it, so each started call pairs with one launch,
    // and the class name check fails if a different activity was started.
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(type.name, request.intent.component!!.className)
    return Started(request, type.cast(show(request.intent)))
}

/** Hands the finished activity's result back to MainActivity, as Android does. */
internal fun Program.finished(started: Started<*>) {
    idle()
    assertTrue(started.activity.isFinishing)
    val result = shadowOf(started.activity)
    // receiveResult matches the original intent to its request code and calls MainActivity's
    // onActivityResult with the finished activity's result code and data.
    shadowOf(activity).receiveResult(started.request.intent, result.resultCode, result.resultIntent)
    // Idling again lets work posted while handling the result run before the caller asserts.
    idle()
}

/** An NV21 camera frame showing the VIN as a Code 39 barcode across its middle half. */
internal fun vinFrame(vin: String, width: Int, height: Int): ByteArray {
    // A one-row Code 39 bit matrix as wide as the frame, where each true cell marks a bar column.
    val bars = Code39Writer().encode(vin, BarcodeFormat.CODE_39, width, 1)
    // NV21 holds width×height luma bytes, then half as many interleaved chroma bytes; for example,
    // 640×480 gives 307200 + 153600 = 460800. Chroma stays at 128, so the image carries no color.
    val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
    for (y in 0 until height) {
        for (x in 0 until width) {
            // Only the luma plane is written. Rows from height/4 up to 3×height/4 (120 to 359 for
            // a height of 480) get dark bars (20) on a light ground (235), and every other row is
            // all light.
            frame[y * width + x] = (if (y in height / 4 until height * 3 / 4 && bars[x, 0]) 20 else 235).toByte()
        }
    }
    return frame
}
