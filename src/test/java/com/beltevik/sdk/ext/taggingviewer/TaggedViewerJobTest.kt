/*
 * Puts the fyuse f1 (a descriptor, three PDQ frames and five tags) on an UploadServer through
 * plain HTTP PUTs, together with two PNG images, and gives the app a gyroscope. The test then taps
 * a FyuseView that has enableTagClicks, checks the intent that the tap starts, and builds
 * TaggedViewerActivity from that intent. In that activity, taps at each tag's x position are
 * matched either to the child of R.id.tagView that becomes visible or to the GET request the
 * server logs. await and tap move Robolectric's main looper forward while network work runs on
 * other threads.
 */
package com.beltevik.sdk.ext.taggingviewer

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.beltevik.sdk.ext.taggingviewer.utils.enableTagClicks
import com.beltevik.sdk.viewer.FyuseViewer
import com.beltevik.sdk.viewer.view.FyuseView
import com.seldabex.manheimconcierge.Program
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mtnwrw.pdqimg.CompressionService
import org.mtnwrw.pdqimg.PDQBuffer
import org.mtnwrw.pdqimg.PDQImage
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import stubs.upload.UploadServer
import java.net.URL
import java.nio.ByteBuffer
import java.time.Duration

/**
 * FyuseView.enableTagClicks: a tap on a fyuse of the upload server's stand-in opens
 * TaggedViewerActivity, whose TagView shows a tapped tag by its type.
 */
@RunWith(RobolectricTestRunner::class)
class TaggedViewerJobTest {

    private lateinit var server: UploadServer

    @Before
    fun setUp() {
        server = UploadServer.start()
        // This must be set before any store call, because store builds its address from
        // ApiPaths.getBaseUrl(). The SDK's own requests reach the same server through it.
        System.setProperty(ApiPaths.BASE_URL_PROPERTY, server.baseUrl())
        val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Adds a gyroscope to the shadow SensorManager, so the sensor list that the viewers read
        // contains one.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        store("descriptor?uid=f1", """{"a":"f1","i":1,"fy":{"f":3,"cv":0,"s":[[0,2,0]],"t":1,"w":64,"h":48,"m":1,"dx":1,"dy":0,"r":0}}""".toByteArray())
        // The frames get grey levels 0, 60 and 120, so no two frames are alike.
        for (frame in 0..2) store("frame?uid=f1&frame=$frame", pdqFrame(frame * 60))
        // photo, link, fyuse, video and audio over photo, side by side on the shown frame; each has a preview image
        val base = ApiPaths.getBaseUrl()
        // These two files are stored under fixed paths directly on the server, not through the PUT
        // endpoint that store uses.
        server.store("/p.png", png())
        server.store("/thumb/f1", png())
        // Each pair is a tag type and its Content. The tracker x is 0.1 + i * 0.2, which places
        // types 1 to 5 at x 0.1, 0.3, 0.5, 0.7 and 0.9, all at y 0.5. These are the fractions the
        // taps below use, and i also serves as each tag's Timestamp.
        val tags = listOf(1 to "${base}p.png", 2 to "http://127.0.0.1:1/", 3 to "f1", 4 to "${base}v.mp4", 5 to "${base}p.png")
            .mapIndexed { i, (type, content) ->
                """{"Type":$type,"Category":["features"],"Title":"t$type","Content":"$content","ContentImage":"${base}p.png","ContentFile":"c$type","ContentMedia":"${base}a.m4a","Timestamp":$i,"Version":2,"Trackers":[{"F":1,"X":${0.1 + i * 0.2},"Y":0.5}]}"""
            }
        // The five JSON objects are joined into one array, with commas between them.
        store("tags?uid=f1", tags.joinToString(",", "[", "]").toByteArray())
    }

    @Test
    fun tagTapOpensTheTaggedViewerShowingTheTagByType() {
        val program = Program.launch()
        val view = FyuseView(program.activity)
        program.activity.findViewById<ViewGroup>(android.R.id.content).addView(view, ViewGroup.LayoutParams(-1, -1))
        FyuseViewer.with(program.activity).load("f1").full(true).loadTags(true).into(view)
        // Tag clicks are enabled after into, on a view that is already bound to f1.
        view.enableTagClicks()
        await { view.currentFyuseId == "f1" }
        // The tap at x 0.1 falls on the photo tag. The shadow only records the started intent, so
        // the test builds the activity from that intent itself, below.
        tap(view, 0.1f)
        val intent = shadowOf(program.activity).nextStartedActivity
        assertEquals(TaggedViewerActivity::class.java.name, intent.component!!.className)
        assertEquals("f1", intent.getStringExtra(TaggedViewerActivity.EXTRA_FYUSE_ID))

        val viewer = Robolectric.buildActivity(TaggedViewerActivity::class.java, intent).setup().get()
        val fyuse = viewer.findViewById<FyuseView>(R.id.fyuseView)
        // once its tags have arrived, a tap on one shows the tag panel
        await { tap(fyuse, 0.3f); viewer.findViewById<View>(R.id.tagView).visibility == View.VISIBLE }
        // Dismisses the link warning, so that the isShowing check further down sees a dialog
        // opened by a later tap.
        ShadowDialog.getLatestDialog().dismiss()
        // Taps at fraction x, then waits until the child with this id inside the tag panel becomes
        // visible, and returns that child.
        fun shown(x: Float, id: Int): View {
            tap(fyuse, x)
            val shownView = viewer.findViewById<View>(R.id.tagView).findViewById<View>(id)
            await { shownView.visibility == View.VISIBLE }
            return shownView
        }
        // a photo: its image, fetched from the server
        shown(0.1f, R.id.tagViewPhotoView)
        // The photo's image is checked through the server log, not through the view's contents.
        await { server.log.any { it.startsWith("GET p.png") } }
        // a link: a placeholder, and a warning that it leaves the app
        shown(0.3f, R.id.tagViewPhotoView)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        // a fyuse: the tagged fyuse in the panel's own viewer
        shown(0.5f, R.id.tagViewFyuseView)
        // a video: the panel's player asks the server for it
        tap(fyuse, 0.7f)
        await { server.log.any { it.startsWith("GET v.mp4") } }
        // audio over a photo: the playback controls
        shown(0.9f, R.id.audioControl)
    }

    /**
     * Polls condition with a wall-clock limit of 10 s. Each round advances the main looper clock
     * by 50 ms and sleeps 10 ms, so IO threads can finish their work. The assertion fails once the
     * deadline has passed.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * Sends a down and an up at the same point, 50 ms apart, at half the view's height. It then
     * runs 500 ms of main-looper time, so work posted by the touch handling runs before the caller
     * checks anything.
     */
    private fun tap(view: View, x: Float) {
        val t = SystemClock.uptimeMillis()
        val y = view.height * 0.5f
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.width * x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.width * x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun png(): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        // The image is a blank 8x4 ARGB bitmap, encoded as PNG.
        android.graphics.Bitmap.createBitmap(8, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /** A frame coded as PDQ: one grey level. */
    private fun pdqFrame(level: Int): ByteArray {
        // The buffer holds 64x48 pixels at 4 bytes each. Every pixel gets three bytes equal to
        // level and a fourth byte of -1, which is 0xFF.
        val pixels = ByteBuffer.allocateDirect(64 * 48 * 4)
        repeat(64 * 48) { pixels.put(level.toByte()).put(level.toByte()).put(level.toByte()).put(-1) }
        val image = PDQImage.createFromByteBuffer(pixels, 64, 48, 1, null)
        // The output buffer is the size of the raw pixels plus 1024 bytes.
        val out = PDQBuffer.allocateBuffer(64 * 48 * 4 + 1024)
        assertTrue(CompressionService.compressPDQImage(image, CompressionService.quality.QUALITY_HIGH, out))
        val buffer = out.buffer
        // Copies only the bytes that remain in the compressed buffer.
        return ByteArray(buffer.remaining()).also { buffer.get(it) }
    }

    /**
     * Sends body with HTTP PUT to the base URL plus address, where address includes its query
     * string, and asserts a 200 answer.
     */
    private fun store(address: String, body: ByteArray) {
        val connection = URL(ApiPaths.getBaseUrl() + address).openConnection() as java.net.HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.outputStream.use { it.write(body) }
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }
}
