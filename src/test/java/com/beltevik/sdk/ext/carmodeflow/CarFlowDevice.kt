package com.beltevik.sdk.ext.carmodeflow

import android.Manifest
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.camerax.CameraDevices
import com.beltevik.sdk.camerax.display.CameraXPreviewView
import com.beltevik.sdk.ext.taggingcapture.model.TagType
import com.seldabex.manheimconcierge.Program
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import java.time.Duration

/**
 * The car flow as the host app starts it (CarSession's intent from the program's activity,
 * launched as CarSessionNavActivity) on the devices of CameraDevices, with the camera permission
 * granted; [close] ends the screens and their cameras.
 */
object CarFlowDevice {
    private val started = mutableListOf<ActivityController<CarSessionNavActivity>>()

    fun start(session: (android.app.Activity) -> CarSession): ActivityController<CarSessionNavActivity> {
        val program = Program.launch()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        session(program.activity).start()
        val intent = shadowOf(program.activity).nextStartedActivity
        return Robolectric.buildActivity(CarSessionNavActivity::class.java, intent).setup().also { started += it; idle() }
    }

    fun close() {
        started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        started.clear()
        CameraDevices.await { Thread.getAllStackTraces().keys.none { it.name == "Camera2HandlerThread" && it.isAlive } }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper, its clock 20 ms further each round, until [done] holds. */
    fun waitFor(rounds: Int = 300, done: () -> Boolean) {
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    val CarSessionNavActivity.navController: NavController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    val CarSessionNavActivity.destination: Int? get() = navController.currentDestination?.id

    /**
     * The device held at [degrees] (as OrientationEventListener reports it: 0 upright, 90 and 270
     * on its sides): the accelerometer's gravity reading.
     */
    fun CarSessionNavActivity.hold(degrees: Int) {
        val rad = Math.toRadians(degrees.toDouble())
        val sensors = getSystemService(SensorManager::class.java)
        val gravity = floatArrayOf((-9.81 * Math.sin(rad)).toFloat(), (9.81 * Math.cos(rad)).toFloat(), 0f)
        val accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accelerometer).setValues(gravity).setTimestamp(1L).build(), accelerometer)
        idle()
    }

    /** The capture screen's preview gets its texture and the camera's session opens. */
    fun CarSessionNavActivity.startCamera() {
        findViewById<CameraXPreviewView>(R.id.carMode_previewCameraX).onSurfaceTextureAvailable(SurfaceTexture(0), 1920, 1080)
        check(CameraDevices.await { CameraDevices.openSessions().any { it.repeating != null } }) { "no capture session" }
    }

    /** Chooses [type] on the tag type screen shown. */
    fun CarSessionNavActivity.chooseTagType(type: TagType) {
        val types = findViewById<RecyclerView>(R.id.list)
        types.measure(0, 0)
        types.layout(0, 0, 1000, 2000)
        (0 until types.adapter!!.itemCount).map { types.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.text).text == getString(type.nameRes) }.performClick()
        idle()
    }
}
