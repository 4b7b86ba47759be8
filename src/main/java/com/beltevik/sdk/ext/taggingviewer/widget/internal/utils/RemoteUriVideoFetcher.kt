/*
 * Coil fetcher for http and https .mp4 Uris, passing the Uri string to the string thumbnail
 * loader.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal.utils

import android.net.Uri

import coil.bitmap.BitmapPool
import coil.decode.Options
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.size.Size

internal object RemoteUriVideoFetcher : Fetcher<Uri> {

  override suspend fun fetch(
    pool: BitmapPool,
    data: Uri,
    size: Size,
    options: Options
  ): FetchResult {
    return loadVideoThumbnailFromString(pool, data.toString(), size, options)
  }

  override fun handles(data: Uri): Boolean =
    (data.scheme == "http" || data.scheme == "https") && data.path?.endsWith(".mp4") == true

  override fun key(data: Uri) = data.toString()
}
