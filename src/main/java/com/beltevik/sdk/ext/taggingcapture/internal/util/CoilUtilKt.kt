/*
 * Supplies pieces for Coil image loading. One is a fetch step that turns a file into an in-memory
 * thumbnail drawable. The other is a registry extension that installs file, Uri, shared and SVG
 * handlers, and LocalFyuseCoil uses it when building its loader.
 */
@file:JvmName("CoilUtilKt")

package com.beltevik.sdk.ext.taggingcapture.internal.util

import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import coil.ComponentRegistry
import coil.bitmap.BitmapPool
import coil.decode.DataSource
import coil.decode.Options
import coil.decode.SvgDecoder
import coil.fetch.DrawableResult
import coil.fetch.FetchResult
import coil.size.Size
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.ext.util.FyuseUtils
import com.beltevik.sdk.ext.taggingviewer.widget.internal.utils.registerFyuseFetchers
import java.io.File
import proguard.KeepLib

internal suspend fun fetchThumbnail(
    pool: BitmapPool,
    data: File,
    size: Size,
    options: Options
): FetchResult {
    // create a thumbnail and return it as a Drawable
    val jpgThumb = FyuseUtils.getThumbnail(data) ?: throw RuntimeException("Couldn't resolve thumb")
    // The result is marked as sampled and read from disk. If no thumbnail can be made, the load
    // fails because the line above throws.
    return DrawableResult(BitmapDrawable(FyuseSDK.getContext().resources, jpgThumb), true, DataSource.DISK)
}

@KeepLib
fun ComponentRegistry.Builder.registerLocalFyuseFetchers() {
    add(FileFetcher, File::class.java)
    add(UriFetcher, Uri::class.java)
    registerFyuseFetchers() // common ext-tagging specific fetcher
    add(SvgDecoder(FyuseSDK.getContext()))
}
