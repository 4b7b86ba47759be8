package com.beltevik.sdk.ext.taggingcapture

import android.content.Intent
import android.os.Looper
import androidx.core.os.bundleOf
import org.robolectric.RuntimeEnvironment
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starts the host at [start] with the tag screens' arguments. */
fun launchTagScreen(start: Int, tag: TagWithData, sessionDir: File, vararg more: Pair<String, Any?>): TaggingHostActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), TaggingHostActivity::class.java)
        .putExtra("start", start)
        .putExtras(bundleOf("tag" to tag, "sessionPath" to sessionDir.absolutePath, *more))
    return Robolectric.buildActivity(TaggingHostActivity::class.java, intent).setup().also { launched += it }.get()
}

private val launched = mutableListOf<org.robolectric.android.controller.ActivityController<TaggingHostActivity>>()

/** Destroys the screens a test started, and with them their cameras and the cameras' threads. */
fun closeTagScreens() {
    launched.forEach { it.pause().stop().destroy() }
    launched.clear()
    com.beltevik.sdk.camerax.CameraDevices.await {
        Thread.getAllStackTraces().keys.none { it.name == "Camera2HandlerThread" && it.isAlive }
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The tag and session folder the host's next destination received. */
fun TaggingHostActivity.handedOn(): Pair<TagWithData, String> {
    assert(navController.currentDestination?.id == R.id.dest_tagging_next) { "still at ${navController.currentDestination}" }
    val args = navController.currentBackStackEntry!!.arguments!!
    return (args.getSerializable("tag") as TagWithData) to args.getString("sessionPath")!!
}

/**
 * Runs the main looper, its clock 20 ms further each round, until [done] holds (work on the IO
 * dispatcher runs on its own threads meanwhile).
 */
fun waitFor(rounds: Int = 200, done: () -> Boolean) {
    repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        if (done()) return
        Thread.sleep(5)
    }
    throw AssertionError("timed out")
}

/** Clicks the choice at [index] in the action dialog shown. */
fun clickChoice(index: Int) {
    val list = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        .findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.choices)
    list.measure(0, 0)
    list.layout(0, 0, 1000, 2000)
    list.findViewHolderForAdapterPosition(index)!!.itemView.findViewById<android.view.View>(R.id.text).performClick()
    idle()
}

/**
 * The device's back camera (Robolectric's shadows, see CameraDevices): installed, then the screen's
 * preview gets its texture and the camera's session opens.
 */
fun TaggingHostActivity.startCamera() {
    findViewById<com.beltevik.sdk.camerax.display.CameraXPreviewView>(R.id.carMode_previewCameraX)
        .onSurfaceTextureAvailable(android.graphics.SurfaceTexture(0), 1920, 1080)
    check(com.beltevik.sdk.camerax.CameraDevices.await {
        com.beltevik.sdk.camerax.CameraDevices.openSessions().any { it.repeating != null }
    }) { "no capture session" }
}
