package com.seldabex.manheimconcierge.fyuse

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.beltevik.sdk.ext.carmodeviewer.CarSessionDamageViewerActivity
import com.beltevik.sdk.ext.carmodeviewer.CarSessionFullscreenActivity
import com.beltevik.sdk.ext.carmodeviewer.CarSessionInteriorFullscreenActivity
import com.beltevik.sdk.ext.carmodeviewer.CarSessionViewerActivity
import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult
import com.beltevik.sdk.ext.carmodeviewer.viewholder.LoopingPagerAdapter
import com.beltevik.sdk.ext.taggingviewer.widget.TagView
import com.seldabex.manheimconcierge.Program
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSensor
import org.robolectric.Shadows.shadowOf
import stubs.upload.UploadServer
import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.Duration
import com.beltevik.sdk.ext.carmodeviewer.R as CmvR

/** RCTVDPFyuseView's jobs from the program's start, with the session served by the upload server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class VdpGalleryJobsTest {

    private lateinit var server: UploadServer

    @Before
    fun setUp() {
        server = UploadServer.start()
        System.setProperty(ApiPaths.BASE_URL_PROPERTY, server.baseUrl())
        // the phone has a gyroscope (the viewer picks its motion sensor once per process)
        val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
    }

    @Test
    fun sessionShowsItsPagesAndAnUnknownIdRetriesFromTheErrorPage() {
        storeSession("car1")
        val program = Program.launch()
        val gallery = program.call("RCTVDPFyuseView.src", JSONArray("[\"car1\"]")) as View
        // the 360 capture, the interior page (the session has its 360 photo), then a page per item by category
        assertEquals(listOf("fyuse", "interior", "img", "img", "img"), awaitEntries(gallery).map { (it.data as VdpResult).fyuseId })
        assertEquals(listOf("front.jpg", "seat.jpg", "dent.jpg"), awaitEntries(gallery).drop(2).map { (it.data as VdpResult).vdpId })
        val dots = gallery.findViewById<View>(CmvR.id.viewPagerIndicator)
        assertEquals(View.VISIBLE, dots.visibility)

        // an id the server doesn't know shows the error page; once the session is there, a tap retries
        val unknown = program.call("RCTVDPFyuseView.src", JSONArray("[\"car2\"]")) as View
        val error = awaitEntries(unknown)
        assertEquals(1, error.size)
        storeSession("car2")
        pageView(unknown).performClick()
        assertEquals(5, awaitEntries(unknown, 5).size)
    }

    @Test
    fun imageUrlsMakeOnePageEach() {
        val program = Program.launch()
        val urls = listOf("http://127.0.0.1:1/a.jpg", "http://127.0.0.1:1/b.jpg")
        val gallery = program.call("RCTVDPFyuseView.imageURLs", JSONArray().put(JSONArray(urls))) as View
        assertEquals(urls, awaitEntries(gallery).map { (it.data as VdpResult).vdpId })
    }

    @Test
    fun aTappedPageOpensTheViewerWhoseResultScrollsTheGallery() {
        storeSession("car1")
        val program = Program.launch()
        val manager = program.viewManagers.first { it.name == "RCTVDPFyuseView" } as ReactVDPFyuseViewManager
        val gallery = program.setProp(manager, "src", "car1")
        manager.updateProperties(gallery, mapOf("title" to "Roadster", "toolbarColor" to "#336699", "toolbarContentColor" to "#ffffff"))
        awaitEntries(gallery)
        awaitLoaded { pageView(gallery).findViewById<TagView>(CmvR.id.tagView).performClick(); shadowOf(program.activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(program.activity).nextStartedActivityForResult
        assertEquals(CarSessionViewerActivity::class.java.name, started.intent.component!!.className)
        assertEquals(gallery.requestCode, started.requestCode)

        // the viewer shows the title and toolbar colour; the user moves to the damage photo and goes back
        val viewer = Robolectric.buildActivity(CarSessionViewerActivity::class.java, started.intent).setup().get()
        assertEquals("Roadster", viewer.title)
        assertEquals(Color.parseColor("#336699"), viewer.window.statusBarColor)
        val viewerPager = viewer.findViewById<ViewPager2>(CmvR.id.viewPager)
        val viewerAdapter = viewerPager.adapter as LoopingPagerAdapter<*, *>
        awaitLoaded { viewerAdapter.entries.isNotEmpty() }
        val dent = viewerAdapter.entries.indexOfFirst { (it.data as? VdpResult)?.vdpId == "dent.jpg" }
        viewerPager.setCurrentItem(viewerAdapter.loopedCount + dent, false)
        viewer.onBackPressed()
        val result = shadowOf(viewer)
        shadowOf(program.activity).receiveResult(started.intent, result.resultCode, result.resultIntent)

        // the gallery scrolls to the page of the item the viewer returned
        val adapter = pager(gallery).adapter as LoopingPagerAdapter<*, *>
        assertEquals(adapter.loopedCount + 4, pager(gallery).currentItem)
    }

    @Test
    fun badgesOpenTheFullscreenInteriorAndDamageViewersOfTheSession() {
        storeSession("car1")
        server.store(URL(ApiPaths.imageUrl(FYUSE_PATH).replaceAfterLast('/', "THETA.json")).path, """{"yaw":0,"roll":0,"pitch":0}""".toByteArray())
        val program = Program.launch()
        val gallery = program.call("RCTVDPFyuseView.src", JSONArray("[\"car1\"]")) as ReactVDPFyuseViewManager.CustomCarSessionGalleryView
        awaitEntries(gallery)
        val started = shadowOf(program.activity)

        // the 360 badge of the capture's page: the fyuse viewer loads the session's 360 capture
        awaitLoaded { pageView(gallery).findViewById<View>(CmvR.id.fyuseIndicatorContainer) != null }
        pageView(gallery).findViewById<View>(CmvR.id.fyuseIndicatorContainer).performClick()
        val fullscreen = started.nextStartedActivity
        assertEquals(CarSessionFullscreenActivity::class.java.name, fullscreen.component!!.className)
        Robolectric.buildActivity(CarSessionFullscreenActivity::class.java, fullscreen).setup()
        awaitLoaded { server.log.any { it.endsWith(" u1") } }

        // the interior page's 360 badge: the interior photo of the session on the sphere
        pager(gallery).setCurrentItem(pager(gallery).currentItem + 1, false)
        awaitLoaded { pageView(gallery).findViewById<View>(CmvR.id.indicatorContainer) != null }
        pageView(gallery).findViewById<View>(CmvR.id.fyuseIndicatorContainer).performClick()
        val interior = started.nextStartedActivity
        assertEquals(CarSessionInteriorFullscreenActivity::class.java.name, interior.component!!.className)
        val interiorViewer = Robolectric.buildActivity(CarSessionInteriorFullscreenActivity::class.java, interior).setup().get()
        awaitLoaded { interiorViewer.findViewById<View>(CmvR.id.progress).visibility == View.GONE }
        assertEquals(View.GONE, interiorViewer.findViewById<View>(CmvR.id.interiorIndicator).visibility)

        // its damage badge: the damage viewer with a page per damage tag of the interior
        pageView(gallery).findViewById<View>(CmvR.id.damageIndicatorContainer).performClick()
        val damages = started.nextStartedActivityForResult.intent
        assertEquals(CarSessionDamageViewerActivity::class.java.name, damages.component!!.className)
        val damageViewer = Robolectric.buildActivity(CarSessionDamageViewerActivity::class.java, damages).setup().get()
        val damagePages = damageViewer.findViewById<ViewPager2>(CmvR.id.viewPager).adapter as LoopingPagerAdapter<*, *>
        awaitLoaded { damagePages.entries.isNotEmpty() }
        assertEquals(listOf("scratch.jpg"), damagePages.entries.map { (it.data as VdpResult).vdpId })
    }

    private fun storeSession(id: String) {
        server.store(URL(ApiPaths.vdpSessionUrl(id)).path, SESSION.toByteArray())
        server.store(URL(ApiPaths.rawFyuseUrl(FYUSE_PATH)).path, png())
        server.store(URL(ApiPaths.tagsUrl(FYUSE_PATH)).path, TAGS.toByteArray())
    }

    private fun pager(gallery: View) = gallery.findViewById<ViewPager2>(CmvR.id.viewPager)

    private fun awaitLoaded(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    private fun awaitEntries(gallery: View, count: Int = 1): List<AdapterEntry<*>> {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val adapter = pager(gallery).adapter as LoopingPagerAdapter<*, *>
            if (adapter.entries.size >= count) return adapter.entries
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /** The view of the page on display. */
    private fun pageView(gallery: View): View {
        val pager = pager(gallery)
        return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
    }

    private fun png(): ByteArray {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    companion object {
        const val FYUSE_PATH = "fyuse/"
        val SESSION = """{"success":1,"data":{"path":"cars/car1/","list":[
            {"uid":"u1","type":"fyuse","path":"fyuse/frames_0.jpg","thumb":"fyuse/thumb.jpg","category":["exterior"],"description":null},
            {"uid":"u2","type":"img","path":"front.jpg","thumb":"front.jpg","category":["exterior"],"description":null},
            {"uid":"u3","type":"img","path":"seat.jpg","thumb":"seat.jpg","category":["interior"],"description":null},
            {"uid":"u4","type":"img","path":"dent.jpg","thumb":"dent.jpg","category":["damages"],"description":"door dent"}]}}"""
        val TAGS = """[{"Type":1,"Category":["damages"],"Title":"Scratch","Content":"scratch.jpg","Trackers":[{"F":0,"X":0.5,"Y":0.5}]}]"""
    }
}
