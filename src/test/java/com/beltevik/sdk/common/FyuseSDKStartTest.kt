package com.beltevik.sdk.common

import com.seldabex.manheimconcierge.Program
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FyuseSDKStartTest {

    @Test
    fun programStartInitialisesTheSdkWithTheApplicationContext() {
        val program = Program.launch()
        assertTrue(FyuseSDK.isInitialized())
        assertSame(program.application, FyuseSDK.getContext())
    }
}
