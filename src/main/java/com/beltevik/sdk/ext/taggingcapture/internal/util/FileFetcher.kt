/*
 * A Coil fetcher that claims only ".jpg" files whose names start with "fy-", and hands their
 * loading to fetchThumbnail.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.util

import coil.bitmap.BitmapPool
import coil.decode.Options
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.size.Size
import java.io.File

internal object FileFetcher : Fetcher<File> {

    override fun key(data: File): String? {
        // The modification time is part of the key, so rewriting /d/fy-1.jpg gives it a new key.
        return "$data:${data.lastModified()}"
    }

    override fun handles(data: File) = when {
        !data.path.endsWith(".jpg") -> false
        !data.name.startsWith("fy-") -> false
        else -> true
    }

    override suspend fun fetch(
        pool: BitmapPool,
        data: File,
        size: Size,
        options: Options
    ): FetchResult {
        return fetchThumbnail(pool, data, size, options)
    }
}
