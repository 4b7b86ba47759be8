/*
 * Checks that attribute calls made through Program reach New Relic's analytics controller exactly
 * as given. A name with a space and a mixed-case value are set, read back unchanged from the
 * controller's singleton, then removed. The controller is set up by hand before the first call,
 * with a shared-preferences attribute store on the program's application and a do-nothing agent.
 */
package com.seldabex.manheimconcierge.newRelic

import com.newrelic.agent.android.AgentConfiguration
import com.newrelic.agent.android.NullAgentImpl
import com.newrelic.agent.android.analytics.AnalyticsControllerImpl
import com.newrelic.agent.android.stores.SharedPrefsAnalyticsAttributeStore
import com.seldabex.manheimconcierge.Program
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NewRelicWrapperModuleTest {

    /**
     * AnalyticsControllerImpl is a process-wide singleton, so shutting it down after each test
     * keeps one test's attributes and store out of the next.
     */
    @After
    fun shutdown() = AnalyticsControllerImpl.shutdown()

    @Test
    fun attributesReachTheAgentUnchanged() {
        // The agent itself can't start here (no app token, no build plugin): its attribute store is started alone.
        val program = Program.launch()
        val configuration = AgentConfiguration()
        configuration.analyticsAttributeStore = SharedPrefsAnalyticsAttributeStore(program.application)
        AnalyticsControllerImpl.initialize(configuration, NullAgentImpl())
        program.call("NewRelicWrapper.setAttribute", JSONArray("""["dealer plan","Gold Tier"]"""))
        assertEquals("Gold Tier", AnalyticsControllerImpl.getInstance().getAttribute("dealer plan").stringValue)
        program.call("NewRelicWrapper.removeAttribute", JSONArray("""["dealer plan"]"""))
        // assertNull shows that removal deletes the attribute rather than blanking its value.
        assertNull(AnalyticsControllerImpl.getInstance().getAttribute("dealer plan"))
    }
}
