/*
 * Coil fetcher for file-scheme .mp4 Uris, converting them to files for the file thumbnail loader.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal.utils

import android.content.ContentResolver
import android.net.Uri

import androidx.collection.arraySetOf
import androidx.core.net.toFile

import coil.bitmap.BitmapPool
import coil.decode.Options
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.size.Size

import java.io.File

internal object UriVideoFetcher : Fetcher<Uri> {
  private val allowedSchemes = arraySetOf(ContentResolver.SCHEME_FILE)

  override suspend fun fetch(
    pool: BitmapPool,
    data: Uri,
    size: Size,
    options: Options
  ): FetchResult {
    // handles has already ensured a non-null path here.
    return loadVideoThumbnailFromFile(pool, File(data.path), size, options)
  }

  override fun handles(data: Uri): Boolean =
    data.scheme in allowedSchemes && data.path?.endsWith(".mp4") == true

  /**
   * toFile relies on the file scheme that handles requires; the modification time changes the key
   * when the file changes.
   */
  override fun key(data: Uri): String = "$data:${data.toFile().lastModified()}"
}
