/*
 * The Uri counterpart of the file fetcher. It accepts file-scheme Uris that name "fy-" .jpg files
 * and loads them through fetchThumbnail.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.util

import android.content.ContentResolver
import android.net.Uri
import androidx.collection.ArraySet
import androidx.collection.arraySetOf
import androidx.core.net.toFile
import coil.bitmap.BitmapPool
import coil.decode.Options
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.size.Size
import java.io.File

internal object UriFetcher : Fetcher<Uri> {

    private val SUPPORTED_SCHEMES: ArraySet<String> = arraySetOf(ContentResolver.SCHEME_FILE)

    override fun key(data: Uri): String? {
        // toFile() throws for schemes other than file, and handles() admits only the file scheme.
        return "$data:${data.toFile().lastModified()}"
    }

    override fun handles(data: Uri) = when {
        data.scheme !in SUPPORTED_SCHEMES -> false
        !(data.path?.endsWith(".jpg") ?: false) -> false
        !(data.lastPathSegment?.startsWith("fy-") ?: false) -> false
        else -> true
    }

    override suspend fun fetch(
        pool: BitmapPool,
        data: Uri,
        size: Size,
        options: Options
    ): FetchResult {
        // For any Uri that handles() accepted, path is non-null because it had to end with .jpg.
        return fetchThumbnail(pool, File(data.path!!), size, options)
    }
}
