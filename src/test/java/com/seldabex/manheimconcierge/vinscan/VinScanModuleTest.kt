/*
 * Tests how the VinScanner module guards its single open session. A call with no live activity is
 * rejected outright, and a second call while the scanner is open is rejected at once. Backing out
 * of the scanner, or cancelling manual entry, rejects the pending promise with "No VIN" and lets a
 * new call through. Activities are stepped with the started and finished helpers, which hand each
 * result back to the launching activity.
 */
package com.seldabex.manheimconcierge.vinscan

import android.Manifest
import android.view.View
import com.seldabex.manheimconcierge.Program
import com.seldabex.manheimconcierge.R
import com.seldabex.manheimconcierge.vinscan.ManualVinEntry.ManualEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VinScanModuleTest {

    @Test
    fun withoutAnActivityTheCallIsRejected() {
        val program = Program.launch()
        // Destroying the launched activity leaves the module no current activity to start the
        // scanner from.
        program.controller.pause().stop().destroy()
        assertEquals("E_ACTIVITY_DOES_NOT_EXIST", program.openVinScanner("[false, null]").errorCode)
    }

    @Test
    fun aCallWhileTheScannerIsOpenIsRejectedAndLeavingItOrTheManualEntryRejectsNoVinAndFreesTheModule() {
        val program = Program.launch()
        shadowOf(program.application).grantPermissions(Manifest.permission.CAMERA)
        val first = program.openVinScanner("[false, null]")
        val scanner = program.started(VinScannerActivity::class.java)
        assertEquals("E_FAILED_TO_SHOW_VIN_SCANNER", program.openVinScanner("[false, null]").errorCode)
        scanner.activity.onBackPressed()
        program.finished(scanner)
        assertEquals("No VIN", first.errorCode)

        // The module accepts this call, so the rejected first session no longer holds it.
        val second = program.openVinScanner("[false, null]")
        val scannerAgain = program.started(VinScannerActivity::class.java)
        scannerAgain.activity.findViewById<View>(R.id.vinscan_capture_manual).performClick()
        program.finished(scannerAgain)
        val entry = program.started(ManualEntryActivity::class.java)
        entry.activity.findViewById<View>(R.id.vinscan_entry_cancel).performClick()
        program.finished(entry)
        assertEquals("No VIN", second.errorCode)
    }
}
