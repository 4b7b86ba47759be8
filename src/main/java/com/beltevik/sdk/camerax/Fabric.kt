package com.beltevik.sdk.camerax

import android.util.Size
import androidx.annotation.RestrictTo
import androidx.lifecycle.LifecycleObserver
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.camera.UseCase
import com.beltevik.sdk.camerax.events.Event
import proguard.KeepLib

/**
 * The sink of data producing component of a camera,
 * handling the data and integrating it into the application context.
 *
 * This should provide data controls for the capture,
 * integrate plugins and send data to them.
 *
 * Also provides access to data the [Source] also gives via [Dispatcher],
 * but more app-centric.
 *
 *
 */
@KeepLib
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface Fabric : LifecycleObserver, EventListener, LifecycleController.LifecycleKnower {
    companion object {
        /**
         * Creates a new [Fabric] from a class that implements the [Fabric] interface.
         *
         * It first tries a constructor with the signature:
         * > public ImplementSub(Dispatcher<Event>, LifecycleController)
         *
         * If this is not present it falls back to a static factory method of the implementation:
         * > public static ? ::create(Dispatcher<Event>, LifecycleController)
         *
         * Both are looked up by reflection, so they have to be kept when shrinking.
         *
         * @see [proguard.Keep]
         * @see [proguard.KeepClassMembers]
         *
         * @param clazz the fabric implementation
         * @param eventDispatcher parent event dispatcher
         * @param lifecycleController controller the fabric is created with
         * @return the created fabric
         */
        @JvmStatic
        @KeepLib
        fun <F : Fabric> create(clazz: Class<F>, eventDispatcher: Dispatcher<Event>, lifecycleController: LifecycleController): F {
            try {
                // getDeclaredConstructor also finds non-public constructors, but calling
                // newInstance on one that is not accessible throws, which ends in the fallback
                // just like a missing constructor.
                val constructor = clazz.getDeclaredConstructor(Dispatcher::class.java, LifecycleController::class.java)
                return constructor.newInstance(eventDispatcher, lifecycleController)
            } catch (e: Exception) {
                // Any exception from the constructor path leads here, including one thrown inside
                // the constructor itself. If there is no public create method, the
                // NoSuchMethodException from this lookup propagates and the first failure is lost.
                val method = clazz.getMethod("create", Dispatcher::class.java, LifecycleController::class.java)
                // invoke with a null receiver needs create to be static. At runtime the cast
                // checks only against Fabric.
                return method.invoke(null, eventDispatcher, lifecycleController) as F
            }
        }
    }

    /**
     * The [LifecycleController] attached to the current session [LifecycleRegistry].
     */
    override val lifecycleController: LifecycleController

    /**
     * The parent event dispatcher of this fabric.
     */
    var eventDispatcher: Dispatcher<Event>

    /**
     * Destroys the fabric.
     */
    fun destroy()

    /**
     * Use case before initializing with a camera.
     */
    val targetImageFormat: UseCase

    /**
     * Resolutions replacements that were set before/ask to be changed on runtime
     */
    val targetResolutions: Map<ImageResolution, Size>

    /**
     * Configure the fabric for the next capture session.
     * There is no guarantee that the config will be applied in the next session after
     * this call. It should however cause the fabric to apply the given info by itself.
     *
     * Don't reject any of the configs at this point,
     * the implementing class is responsible of choosing the optimal config
     * for the application it has.
     *
     * The default implementation does nothing.
     *
     * @param cameraInfo    matched by the camera registration
     * @param outputConfigurations each camera has x potential outputs,
     *                         best performing/compatible with capture choice
     *                         would be most appropriate.
     */
    fun setup(cameraInfo: CameraInfo, outputConfigurations: MutableSet<OutputConfig>) {}

    /**
     * All plugins this fabric has added to its run.
     */
    val plugins : MutableSet<Plugin>

    /**
     * Adds a plugin list to the fabric.
     */
    operator fun plus(plugin: List<Plugin>): Fabric {
        // Returns the fabric so that list additions can be chained. A plugin that is already
        // present is kept once, as in any set.
        plugins.addAll(plugin)
        return this
    }

    /**
     * Adds a single plugin to the fabric.
     */
    operator fun plus(plugin: Plugin): Plugin {
        // Returns the added plugin instead of the fabric, so the caller keeps a reference for a
        // later minus.
        plugins.add(plugin)
        return plugin
    }

    /**
     * Removes a single plugin from the fabric.
     */
    operator fun minus(plugin: Plugin): Plugin {
        // Removing a plugin that was never added changes nothing, and the argument is still
        // returned.
        plugins.remove(plugin)
        return plugin
    }
}
