/*
 * Coil fetcher that turns .mp4 files into thumbnails through the shared file loader.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal.utils

import coil.bitmap.BitmapPool
import coil.decode.Options
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.size.Size

import java.io.File

internal object FileVideoFetcher : Fetcher<File> {
  override suspend fun fetch(
    pool: BitmapPool,
    data: File,
    size: Size,
    options: Options
  ): FetchResult {
    return loadVideoThumbnailFromFile(pool, data, size, options)
  }

  override fun handles(data: File): Boolean = data.path.endsWith(".mp4")

  /**
   * Adding the modification time gives an edited file a fresh cache key instead of a stale
   * thumbnail.
   */
  override fun key(data: File) = "$data:${data.lastModified()}"
}
