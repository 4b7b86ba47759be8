/*
 * Wraps a file with a timestamp read once at construction, so files can be sorted by age, oldest
 * first in natural order. The timestamp is the creation time on API 26 and above, and the
 * last-modified time before that or when reading the attributes fails.
 */
package com.beltevik.sdk.ext.utils

import android.os.Build

import androidx.annotation.RestrictTo

import com.beltevik.sdk.common.DLog

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes

/**
 * Compares [File]s by their creation time, falling back to the last-modified time.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal class FileTimestampPair(val file: File) : Comparable<FileTimestampPair> {

    /**
     * Computed once in the initializer, so later changes to the file on disk do not affect
     * comparisons.
     */
    private val creationOrLastModified = getTimestamp(file)

    private fun getTimestamp(file: File) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Files.readAttributes(
                    file.toPath(),
                    BasicFileAttributes::class.java
                ).creationTime().toMillis()
            } catch (ex: IOException) {
                DLog.debug(
                    "FileLastModifiedPair",
                    "Couldn't get creation time for $file.", ex
                )
                // File.lastModified returns 0 for a missing file, so such a file sorts before any
                // file with a real timestamp.
                file.lastModified()
            }
        } else {
            file.lastModified()
        }

    override fun compareTo(other: FileTimestampPair): Int {
        // Orders ascending by timestamp; equal timestamps compare as 0 even for different files.
        return if (this.creationOrLastModified < other.creationOrLastModified) {
            -1
        } else if (this.creationOrLastModified == other.creationOrLastModified) {
            0
        } else {
            1
        }
    }
}
