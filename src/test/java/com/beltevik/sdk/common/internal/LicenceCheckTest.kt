package com.beltevik.sdk.common.internal

import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.beltevik.sdk.common.internal.coroutines.UdiUtil
import com.seldabex.manheimconcierge.Program
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.licence.LicenceServer

@RunWith(RobolectricTestRunner::class)
class LicenceCheckTest {
    private val server = LicenceServer.start(0)

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty(ApiPaths.BASE_URL_PROPERTY)
    }

    @Test
    fun licenceServerRefusesAndGatedFeaturesStayOff() {
        Program.launch()
        System.setProperty(ApiPaths.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}")
        val auth = AuthManager.getInstance()

        assertFalse(auth.checkLicense())

        for (feature in listOf("portrait", "turn", "car")) assertFalse(feature, auth.isFeatureEnabled(feature))
        // Nothing counts as disabled either: only a licence could say so.
        assertFalse(auth.isFeatureDisabled("camera", "4k"))
        assertEquals("", auth.getOwnerId())
        assertTrue(UdiUtil.getUdi().startsWith("~" + auth.getDeviceId()))
    }
}
