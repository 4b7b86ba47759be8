/*
 * Small file and stream helpers for the SDK: filtering out missing files, copying a stream into a
 * file, reading text, decoding a width-scaled bitmap and probing whether a directory can be
 * written. Bitmap decoding runs on the IO dispatcher, so callers must be in a coroutine. Copy
 * errors are logged rather than rethrown.
 */
package com.beltevik.sdk.ext.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX

import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.internal.coroutines.FileUtils
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Yields the receiver only when it is non-null and exists on disk, otherwise null.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
fun File?.asExistingFile(): File? = if (this?.exists() == true) this else null

@RestrictTo(LIBRARY_GROUP_PREFIX)
@Throws(IOException::class)
fun File.copyFrom(inputStream: InputStream?) {
    // A null stream writes nothing; use closes the input stream even when copying fails.
    inputStream?.use { input ->
        try {
            FileOutputStream(this).use { output ->
                input.copyTo(output)
            }
        } catch (e: Exception) {
            // Failures while opening or copying are logged and not rethrown, so the caller sees no
            // exception from this block.
            DLog.error("Utils", "copy failed: $e")
        }
    }
}

/**
 * Reads all content as a string.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
@Throws(Exception::class)
fun InputStream.readAsString(): String = FileUtils.readText(this)

/**
 * Reads all content as a string.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
@Throws(Exception::class)
inline fun File.readAsString(): String = inputStream().use { it.readAsString() }

@RestrictTo(LIBRARY_GROUP_PREFIX)
suspend inline fun File?.toBitmap(reqWidth: Int): Bitmap? {
    return withContext(Dispatchers.IO) {
        val file = this@toBitmap
        // A null or missing file yields null without any decoding.
        if (file == null || !file.exists()) return@withContext null
        val filePath = file.absolutePath
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // This bounds-only pass fills outWidth without allocating pixels.
        BitmapFactoryInstrumentation.decodeFile(filePath, options)

        // Scale the decoded width to reqWidth through the density values
        options.inScaled = true
        // Density scaling makes the result reqWidth wide; for example, outWidth 2000 and reqWidth
        // 500 scale by 500/2000 = 0.25, and height shrinks by the same factor.
        options.inDensity = options.outWidth
        options.inTargetDensity = reqWidth

        // Decode the scaled bitmap
        options.inJustDecodeBounds = false
        // RGB_565 stores two bytes per pixel and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565

        BitmapFactoryInstrumentation.decodeFile(filePath, options)
    }
}

@RestrictTo(LIBRARY_GROUP_PREFIX)
fun File.writeAllowed(): Boolean {
    return try {
        val dir = if (isDirectory) this else parentFile
        val file = File(dir, "test-rw")
        // The result is true only if a new probe file could be created; an existing "test-rw"
        // gives false, and exceptions also give false.
        val result = file.createNewFile()
        file.delete()
        result
    } catch (e: Exception) {
        false
    }
}
