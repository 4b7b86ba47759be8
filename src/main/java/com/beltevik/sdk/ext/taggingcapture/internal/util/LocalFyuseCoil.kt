/*
 * Installs a process-wide Coil image loader built with this module's fetchers and exposes it as a
 * CustomCoil. Initialising the object first sets Coil's default factory and then reads the loader
 * back. Whichever code first touches this object therefore decides the loader that Coil uses
 * everywhere.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.util

import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.ext.taggingviewer.widget.internal.utils.CustomCoil

@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
object LocalFyuseCoil : CustomCoil {
    private val loader: ImageLoader

    init {
        Coil.setImageLoader(ImageLoaderFactoryImpl)
        loader = Coil.imageLoader(FyuseSDK.getContext())
    }

    override val imageLoader: ImageLoader
        get() = loader


    private object ImageLoaderFactoryImpl : ImageLoaderFactory {
        override fun newImageLoader(): ImageLoader {
            return ImageLoader.Builder(FyuseSDK.getContext()).apply {
                // Runs interceptors off the main thread, and crossfade fades images in when they
                // arrive.
                launchInterceptorChainOnMainThread(false)
                componentRegistry(ComponentRegistry.Builder().apply { registerLocalFyuseFetchers() }.build())
                crossfade(true)
            }.build()
        }
    }
}
