/*
 * Builds an MP3 file name for a recording from a content file's name, and shows or hides groups of
 * views.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.util

import android.view.View
import androidx.annotation.RestrictTo
import java.io.File
import java.util.Locale

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal object AudioFileUtils {

    fun buildAudioFileName(contentFile: File?): String {
        // Names longer than 5 characters lose their last 4, so "clip.jpg" becomes
        // "clip_audio.mp3"; a null file or a name such as "a.mp4" falls back to the current epoch
        // milliseconds.
        val baseName =
            if (contentFile != null && contentFile.name.length > 5) contentFile.name.substring(
                0,
                contentFile.name.length - 4
            ) else System.currentTimeMillis().toString()
        return String.format(Locale.ENGLISH, "%s_audio.mp3", baseName)
    }

    fun hideViews(vararg views: View) {
        views.forEach { it.visibility = View.GONE }
    }

    fun showViews(vararg views: View) {
        views.forEach { it.visibility = View.VISIBLE }
    }
}
