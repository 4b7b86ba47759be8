package com.beltevik.sdk.ext.taggingcapture

import android.content.Intent
import android.os.Looper
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starts the host at [start] with the tag screens' arguments. */
fun launchTagScreen(start: Int, tag: TagWithData, sessionDir: File, vararg more: Pair<String, Any?>): TaggingHostActivity {
    val intent = Intent(ApplicationProvider.getApplicationContext(), TaggingHostActivity::class.java)
        .putExtra("start", start)
        .putExtras(bundleOf("tag" to tag, "sessionPath" to sessionDir.absolutePath, *more))
    return Robolectric.buildActivity(TaggingHostActivity::class.java, intent).setup().get()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The tag and session folder the host's next destination received. */
fun TaggingHostActivity.handedOn(): Pair<TagWithData, String> {
    assert(navController.currentDestination?.id == R.id.dest_tagging_next) { "still at ${navController.currentDestination}" }
    val args = navController.currentBackStackEntry!!.arguments!!
    return (args.getSerializable("tag") as TagWithData) to args.getString("sessionPath")!!
}

/** Runs the main looper until [done] holds (work on the IO dispatcher runs on its own threads). */
fun waitFor(rounds: Int = 200, done: () -> Boolean) {
    repeat(rounds) {
        idle()
        if (done()) return
        Thread.sleep(10)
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

/** The device's back camera, as Robolectric's camera shadows present it. */
fun installBackCamera() {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    val characteristics = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(
        android.hardware.camera2.CameraCharacteristics.LENS_FACING,
        android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
    )
    shadowOf(characteristics).set(
        android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.3f)
    )
    shadowOf(app.getSystemService(android.content.Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager)
        .addCamera("0", characteristics)
}
