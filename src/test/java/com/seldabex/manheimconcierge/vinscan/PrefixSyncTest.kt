package com.seldabex.manheimconcierge.vinscan

import com.oblato.prefixserver.PrefixServer
import com.oblato.vinscanner.scanner.NativeVinUtil
import com.oblato.vinwrapper.direct.Scanner
import com.seldabex.manheimconcierge.Program
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The sync runs once per process (Scanner keeps the server it committed to), so this test has a
 * sandbox, and with it a Scanner, of its own: that is all its instrumentedPackages setting does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.oblato.vinwrapper.direct"])
class PrefixSyncTest {

    @Test
    fun startUpSyncsThePrefixTableFromThePrefixServer() {
        val table = File("stubs/prefix-server/prefix-table.txt")
        val server = PrefixServer(table)
        System.setProperty("scanner.server.address", server.address)
        try {
            val program = Program.launch()
            // a German VIN without a check digit: refused until the table says W makers need none
            assertFalse(NativeVinUtil.isValidVin(EUROPEAN_VIN))
            val sync = program.runStartedServices().single()
            assertEquals("scanner:sync", sync.action)
            assertTrue(NativeVinUtil.isValidVin(EUROPEAN_VIN))
            val server = sync.getStringExtra("scanner:server")
            assertEquals(table.readText(), Scanner.factory().providePrefixTable().getPrefixTable(server))
        } finally {
            System.clearProperty("scanner.server.address")
            server.stop()
            NativeVinUtil.setPrefixTable("")
        }
    }

    private companion object {
        const val EUROPEAN_VIN = "WVWZZZ1JZXW000001"
    }
}
