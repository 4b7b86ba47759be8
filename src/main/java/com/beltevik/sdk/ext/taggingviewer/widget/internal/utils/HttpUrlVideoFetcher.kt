/*
 * Coil fetcher for remote .mp4 HttpUrls, handing the URL string to the string thumbnail loader.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal.utils

import coil.bitmap.BitmapPool
import coil.decode.Options
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.size.Size

import okhttp3.HttpUrl

internal object HttpUrlVideoFetcher : Fetcher<HttpUrl> {
  override suspend fun fetch(
    pool: BitmapPool,
    data: HttpUrl,
    size: Size,
    options: Options
  ): FetchResult {
    return loadVideoThumbnailFromString(pool, data.uri().toString(), size, options)
  }

  /**
   * Only the path is checked, so a query string after .mp4 does not prevent a match.
   */
  override fun handles(data: HttpUrl): Boolean = data.encodedPath().endsWith(".mp4")

  override fun key(data: HttpUrl) = data.uri().toString()
}
