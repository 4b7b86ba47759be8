/*
 * Provides the shared base for fabrics. It holds the event dispatcher, the lifecycle controller
 * and a mutable set of plugins, and it forwards each incoming event to every plugin in that set.
 * When the lifecycle reaches ON_DESTROY, it destroys all plugins in a coroutine on the IO
 * dispatcher. During setup it first runs the Fabric interface's default setup, then looks up the
 * resolutions for its target image format from the camera info and exposes them through
 * targetResolutions.
 */
package com.beltevik.sdk.camerax.internal.fabrics

import android.util.Size
import androidx.annotation.CallSuper
import androidx.annotation.RestrictTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.Fabric
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.Plugin
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.camera.UseCase
import com.beltevik.sdk.camerax.camera.retrieve
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.common.internal.coroutines.AppCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Base implementation of all fabric
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
open class BaseFabric(
    final override var eventDispatcher: Dispatcher<Event>,
    final override val lifecycleController: LifecycleController
) : Fabric {
    /**
     * Taken from the lifecycle controller once, at construction.
     */
    val coroutineContext: CoroutineContext = lifecycleController.coroutineContext
    override val plugins: MutableSet<Plugin> = mutableSetOf()

    override val targetImageFormat: UseCase = UseCase.YUV_ENCODER
    /**
     * Stays empty until setup runs, so targetResolutions returns an empty map before then.
     */
    private var resolutions: Map<ImageResolution, Size> = LinkedHashMap()
    override val targetResolutions: Map<ImageResolution, Size>
        get() = resolutions

    /**
     * Destroy all plugins
     */
    @CallSuper
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    override fun destroy() {
        // Do this on IO dispatcher
        AppCoroutineScope.launch(Dispatchers.IO) {
            // This runs in a launched coroutine, so destroy returns without waiting for the
            // plugins to finish.
            plugins.forEach { plugin -> plugin.destroy() }
        }
    }

    /**
     * Dispatch the events to all plugins.
     */
    override fun onEvent(event: Event) =
        plugins.forEach { plugin -> plugin.onEvent(event) }

    override fun setup(
        cameraInfo: CameraInfo, outputConfigurations: MutableSet<OutputConfig>
    ) {
        // The default setup runs first, and then resolutions is replaced with the entries for
        // targetImageFormat.
        super.setup(cameraInfo, outputConfigurations)
        // Retrieve the information about the target resolution.
        resolutions = cameraInfo.targetResolutions.retrieve(targetImageFormat)
    }
}
