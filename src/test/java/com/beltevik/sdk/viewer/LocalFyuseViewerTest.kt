package com.beltevik.sdk.viewer

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.beltevik.sdk.viewer.ext.localfyuse.target.FyuseFileTarget
import com.beltevik.sdk.viewer.internal.tags.json.TagRepository
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import com.beltevik.sdk.viewer.listener.OnTagClickListener
import com.beltevik.sdk.viewer.view.FyuseView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mtnwrw.pdqimg.CompressionService
import org.mtnwrw.pdqimg.PDQBuffer
import org.mtnwrw.pdqimg.PDQImage
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import stubs.upload.UploadServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.time.Duration

/**
 * Job 1 of the viewer on a local fyuse file (LocalFyuseModule's file loader and processor): the
 * local fyuse is a remote one packed by FyuseFileTarget, with a tags.json beside it.
 *
 * A fyuse of 10 frames (64x48, shown from frame 5) with one tag on frame 0, put on the upload
 * server's stand-in, then viewed through FyuseViewer.
 */
@RunWith(RobolectricTestRunner::class)
class LocalFyuseViewerTest {
    @get:Rule val temp = TemporaryFolder()

    private val controller = Robolectric.buildActivity(Activity::class.java)
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        val server = UploadServer.start()
        // put and the viewer reach the server through ApiPaths' base URL, so this property has to
        // be set before the put calls below.
        System.setProperty(ApiPaths.BASE_URL_PROPERTY, server.baseUrl())
        // device motion comes from the gyroscope
        val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        // The descriptor of fyuse f1: 10 frames of 64x48, displayed from frame 5, as the class
        // comment states.
        put("descriptor?uid=f1", """{"a":"f1","i":1,"fy":{"f":10,"cv":0,"s":[[0,9,0]],"t":5,"w":64,"h":48,"m":1,"dx":1,"dy":0,"r":0}}""".toByteArray())
        // Frame n is a flat grey of level n*20 (0 to 180), so each of the 10 frames has its own
        // picture.
        for (frame in 0..9) put("frame?uid=f1&frame=$frame", pdqFrame(frame * 20))
        // One tag whose single tracker sits on frame 0 at the frame's centre (X and Y of 0.5),
        // which the tap below hits.
        put("tags?uid=f1", """[{"Type":0,"Category":["damages"],"Title":"Dent","Description":"door","Timestamp":1,"Version":2,"Trackers":[{"F":0,"X":0.5,"Y":0.5}]}]""".toByteArray())
        // setup() takes the activity through create, start and resume, so views can be attached in
        // the test.
        activity = controller.setup().get()
    }

    /** Closing the activity detaches its views, which stop listening to the sensors. */
    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    @Test
    fun localFyuseLoadsWithItsTagsAndSwipeAndTagTapWork() {
        val container = File(temp.root, "f/fyuse.fyu")
        // packed stays null until onSuccess and the await below polls it; onFailed rethrows the
        // loader's exception.
        var packed: File? = null
        // First pass: the remote fyuse f1 is fetched and packed into the container file by
        // FyuseFileTarget.
        FyuseViewer.with(activity).load("f1").full(true).into(FyuseFileTarget(container).apply {
            listener = object : FyuseFileTarget.Listener {
                override fun onFailed(exception: Exception) { throw exception }
                override fun onSuccess(targetFile: File) { packed = targetFile }
            }
        })
        await { packed != null }
        // The tags.json beside the container carries the same centre tracker on frame 0, so the
        // local load has a tag to find.
        File(container.parentFile, "tags.json").writeText("""[{"Type":0,"Title":"Dent","Timestamp":1,"Version":2,"Trackers":[{"F":0,"X":0.5,"Y":0.5}]}]""")
        val view = FyuseView(activity)
        activity.setContentView(view)
        var tags: TagRepository? = null
        var clicked: Tag2DTracker? = null
        // clicked records the tracker that a tap hits; a tap on no tag goes to noTagClick and
        // leaves clicked null.
        view.setTagClickListener(object : OnTagClickListener {
            override fun onTagClick(tracker: Tag2DTracker) { clicked = tracker }
            override fun noTagClick() {}
        })
        // Second pass: the packed container is loaded from disk together with its tags,
        // onTagsReady hands over the repository, and the other callbacks do nothing.
        FyuseViewer.with(activity).load(container).full(true).loadTags(true).listener(object : TagsRequestListener {
            override fun onTagsReady(tag2DRepository: TagRepository?) { tags = tag2DRepository }
            override fun onLoadFailed(e: FyuseException?, model: Any?) = false
            override fun onResourceReady(model: Any?) = false
            override fun onProgress(progress: Int) {}
        }).into(view)
        // currentPerspective is checked against 5/9 ≈ 0.556, which is start frame 5 among frames 0
        // to 9, within 0.01.
        await { Math.abs(view.currentPerspective - 5 / 9f) < 0.01f }
        await { tags != null }
        // A 200-pixel drag to the right along the view's middle, expected to turn the view to
        // perspective 0, which is frame 0, where the tag is.
        drag(view, 100f, 300f)
        await { view.currentPerspective == 0f }
        // The view's centre matches the tracker's X and Y of 0.5 on frame 0, so the listener
        // should get the tracker titled Dent.
        tap(view, view.width * 0.5f, view.height * 0.5f)
        assertEquals("Dent", clicked?.getTag()?.getTitle())
    }
}
