/*
 * Holds the shared thumbnail loaders behind the video fetchers, a view extension for loading
 * images, and the hook that registers those fetchers. File fetchers use the file loader and URL
 * fetchers the string loader. Both wrap the frame in a drawable built from the SDK context's
 * resources and throw when no frame is found.
 */
@file:JvmName("CoilUtilKt")

package com.beltevik.sdk.ext.taggingviewer.widget.internal.utils

import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.provider.MediaStore
import android.widget.ImageView

import coil.ComponentRegistry
import coil.bitmap.BitmapPool
import coil.decode.DataSource
import coil.decode.Options
import coil.fetch.DrawableResult
import coil.fetch.FetchResult
import coil.request.ImageRequest
import coil.size.PixelSize
import coil.size.Size

import com.beltevik.sdk.common.FyuseSDK

import java.io.File
import java.util.HashMap

import okhttp3.HttpUrl

import proguard.KeepLib

internal suspend fun loadVideoThumbnailFromFile(
  pool: BitmapPool,
  data: File,
  size: Size,
  options: Options
): FetchResult {
  // The size-aware overload is used only on Android Q and later when the target has concrete pixel
  // dimensions; otherwise the fixed MINI_KIND thumbnail size applies.
  val bitmap = if (SDK_INT >= Build.VERSION_CODES.Q && size is PixelSize) {
    ThumbnailUtils.createVideoThumbnail(data, android.util.Size(size.width, size.height), null)
  } else {
    @Suppress("DEPRECATION")
    ThumbnailUtils.createVideoThumbnail(
      data.absolutePath,
      MediaStore.Video.Thumbnails.MINI_KIND
    )
  }
  if (bitmap != null) {
    return DrawableResult(
      BitmapDrawable(FyuseSDK.getContext().resources, bitmap),
      true,
      DataSource.DISK
    )
  } else {
    throw RuntimeException("Couldn't resolve bitmap")
  }
}

internal suspend fun loadVideoThumbnailFromString(
  pool: BitmapPool,
  data: String,
  size: Size,
  options: Options
): FetchResult {
  @Suppress("DEPRECATION")
  var bitmap = ThumbnailUtils.createVideoThumbnail(
    data,
    MediaStore.Video.Thumbnails.MINI_KIND
  )
  // If the thumbnail utility returns null, the retriever takes the sync frame nearest time zero;
  // release sits in finally so a failing setDataSource still frees it.
  if (bitmap == null) {
    val metadata = MediaMetadataRetriever()
    try {
      metadata.setDataSource(data, HashMap())
      bitmap = metadata.getFrameAtTime(
        0,
        MediaMetadataRetriever.OPTION_CLOSEST_SYNC
      )
    } finally {
      metadata.release()
    }
  }
  if (bitmap == null) {
    throw RuntimeException("Couldn't resolve bitmap")
  }

  return DrawableResult(
    BitmapDrawable(FyuseSDK.getContext().resources, bitmap),
    true,
    DataSource.DISK
  )
}

fun ImageView.loadImage(
  url: Any?,
  builder: ImageRequest.Builder.() -> Unit = {}
) {
  // The builder lambda runs after data and target are set, so callers can override either.
  FyuseCoil.imageLoader.enqueue(
    ImageRequest.Builder(this.context).data(url).target(this).apply(builder).build()
  )
}

/**
 * Registers the video thumbnail fetchers for files, file URIs and remote URLs.
 */
@KeepLib
fun ComponentRegistry.Builder.registerFyuseFetchers() {
  add(FileVideoFetcher, File::class.java)
  add(UriVideoFetcher, Uri::class.java)
  add(HttpUrlVideoFetcher, HttpUrl::class.java)
  // Both Uri fetchers accept disjoint schemes, file versus http or https, so at most one claims a
  // given Uri.
  add(RemoteUriVideoFetcher, Uri::class.java)
}
