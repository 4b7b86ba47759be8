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
