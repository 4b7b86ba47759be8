/*
 * Builds the fallback image loader with the video fetchers registered, crossfade on, and the
 * interceptor chain started off the main thread.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal.utils

import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory

import com.beltevik.sdk.common.FyuseSDK

internal object FyuseImageLoaderFactory : ImageLoaderFactory {
  override fun newImageLoader(): ImageLoader {
    return ImageLoader.Builder(FyuseSDK.getContext())
      .launchInterceptorChainOnMainThread(false)
      .componentRegistry(
        ComponentRegistry.Builder()
          .apply { registerFyuseFetchers() }
          .build()
      )
      .crossfade(true)
      .build()
  }
}
