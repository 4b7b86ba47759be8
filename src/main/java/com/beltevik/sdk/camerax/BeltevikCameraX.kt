package com.beltevik.sdk.camerax

import androidx.lifecycle.Lifecycle
import com.beltevik.sdk.camerax.captureevents.FyuseCameraFrameEvent
import com.beltevik.sdk.camerax.dispatch.sync.EventHandlerHolder
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.utils.LifecycleRelay
import com.beltevik.sdk.common.DLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import proguard.KeepLib

/**
 * Facade and data holder for connecting camera related features to the app. It provides configuration methods and exposes [Source] events and controls for it.
 *
 * Holds the [Source] and attached [Fabric] references and stops the camera when the lifecycle owner was removed.
 *
 * Should always be done with a [LifecycleOwner] context.
 */
@KeepLib
class BeltevikCameraX<U : com.beltevik.sdk.camerax.usecase.UseCase<out Source, out Fabric>>
internal constructor(lifecycle: Lifecycle, sourceClass: Class<out Source>, fabricClass: Class<out Fabric>) :
        Dispatcher<Event> {
    /**
     * Access to the used use case.
     */
    var useCase: com.beltevik.sdk.camerax.usecase.UseCase<*,*>? = null

    /**
     * The related [LifecycleRelay] to provide a [Lifecycle] usable in the context of a single capture instance
     */
    private val lifecycleRelay = LifecycleRelay(lifecycle)

    /**
     * Unlimited event channel; frame events that could not be delivered are released.
     */
    override val channel = Channel<Event>(Channel.UNLIMITED) {
        // Runs for events that are dropped without delivery, such as those still buffered when the
        // channel is cancelled. Only frame events hold a frame that needs releasing; other events
        // are simply discarded.
        when(it) {
            is FyuseCameraFrameEvent -> it.fyuseCameraFrame.release()
        }
    }




    /**
     * The Controller that manages the lifecycle of all listed and in session running
     * listener and observer.
     *
     * @see [LifecycleController]
     * @see [LifecycleController.lifecycleRegistry]
     * @see [LifecycleController.register]
     */
    override val lifecycleController = LifecycleController(lifecycleRelay.lifecycle) {
        // If it is still forcefully closed later, make sure to close!
        if (_activeCamera == this) {
            // Acts only while this camera is still the active one, so a late completion of an
            // older camera's controller leaves a newer binding untouched. The companion destroy
            // clears the active camera before sending ON_DESTROY, so this branch does not run on
            // that path.
            val camera = _activeCamera
            launch(Dispatchers.Main) {
                camera?.destroy()
            }
            _activeCamera = null
            _useCase = null
        }


    }

    /**
     * The source maintained in the scope of the [useCase].
     */
    private var _source: Source? = null
    /**
     * The fabric maintained in the scope of the [useCase].
     *
     * It is made accessible after setup via the [getControl] method,
     * which should be called during [Dispatcher.sendEvent] only to be safe during
     * creation and destruction!
     */
    private var _fabric: Fabric? = null
    /**
     * Throws [IllegalStateException] when the source is destroyed and
     * not active anymore.
     *
     * It might never be valid
     */
    val source: Source
        @Throws(IllegalStateException::class)
        get() = _source ?: throw IllegalStateException("Can't access source after camera was destroyed")

    /**
     * Throws [IllegalStateException] when the fabric is destroyed and
     * not active anymore.
     *
     * It might never be valid at the time it is accessed!
     *
     * Use [BeltevikCameraX.getControl] wherever possible.
     */
    val fabric: Fabric
        @Throws(IllegalStateException::class)
        get() = (_fabric ?: throw IllegalStateException("Can't access fabric after camera was destroyed"))


    init {
        // The source is created before the fabric, and both get this instance as dispatcher. An
        // exception from either creation escapes the constructor, so bind fails and leaves no
        // active camera.
        _source = Source.create(sourceClass, this, lifecycleController)
        _fabric = Fabric.create(fabricClass, this, lifecycleController)
        // Both are registered only after both are created, with the source registered first.
        _source?.let { lifecycleController.register(it) }
        _fabric?.let { lifecycleController.register(it) }

        // Events on the channel are handled one at a time on this dispatcher. The loop ends once
        // destroy closes the channel and the buffered events are drained.
        launch(EventHandlerHolder.mainDispatcher) {
            // Forward each incoming event to the source and the fabric
            channel.consumeEach {
                sendEvent(it)
            }
        }
    }

    /**
     * Sends the event to the source and then to the fabric, as long as they are still set.
     *
     * @param event the event of [channel]
     * @see [Source]
     * @see [Fabric]
     */
    override fun sendEvent(event: Event) {
        // The source always sees an event before the fabric. After destroy both references are
        // null, so events still drained from the channel reach nobody.
        _source?.onEvent(event)
        _fabric?.onEvent(event)
    }


    /**
     * @return the fabric if it is of the given control type, otherwise null.
     */
    inline fun <reified T : com.beltevik.sdk.camerax.controls.Control> getControl(): T? {
        // Reads fabric, so after destroy this throws IllegalStateException instead of returning
        // null. A null result means only that the fabric is not a T.
        return fabric as? T
    }

    /**
     * @return the fabric cast to the given control type.
     */
    inline fun <reified T : com.beltevik.sdk.camerax.controls.Control> requireControl(): T {
        // Throws ClassCastException when the fabric does not implement T.
        return fabric as T
    }

    /**
     * Unregisters the [Source] and [Fabric], clears their references
     * and closes the [channel].
     */
    internal fun destroy() {
        // Any Throwable is logged rather than rethrown, and the steps after the failing one are
        // skipped.
        try {
            _source?.let {
                lifecycleController.unregister(it)
            }
            _source = null
            _fabric?.let {
                lifecycleController.unregister(it)
            }
            _fabric = null
            channel.close()
        } catch (iae: Throwable) {
            DLog.error("BeltevikCameraX", "Couldn't fully clear references", iae)
        }
    }

    /**
     * Companion for global and active usage related helpers and settings.
     *
     * @see [activeCamera]
     */
    companion object {
        /**
         * The most recent camera that was bound via [bind].
         *
         * It is set when binding and cleared once the camera is destroyed or
         * its lifecycle controller completes.
         */
        internal var _activeCamera: BeltevikCameraX<*>? = null
            private set

        private var _useCase : com.beltevik.sdk.camerax.usecase.UseCase<*,*>? = null
        /**
         * The most recent camera that was bound via [bind].
         *
         * @see [_activeCamera]
         */
        internal val activeCamera: BeltevikCameraX<*>?
            get() = _activeCamera
        /**
         * Binds a new camera for the given use case to the lifecycle.
         * A previously bound camera is destroyed first.
         *
         * Via Kotlin as:
         * > val camera = BeltevikCameraX.bind(lifecycle, useCase)
         *
         * Via Java as:
         * > BeltevikCameraX camera = BeltevikCameraX.bind(lifecycle, useCase, null)
         *
         * @param lifecycle to react to and close the camera when the lifecycle is released
         * @param useCase the use case that provides the source and fabric classes
         * @param fabricInit optional initialisation of the created fabric, called before returning
         */
        @Throws(IllegalStateException::class)
        @JvmStatic
        @KeepLib
        fun <U : com.beltevik.sdk.camerax.usecase.UseCase<out S, out F>, S : Source, F : Fabric> bind(
                lifecycle: Lifecycle,
                useCase: com.beltevik.sdk.camerax.usecase.UseCase<out S, out F>,
                fabricInit: ((F) -> Unit)? = null
        ): BeltevikCameraX<U> {
            destroy()
            val instance = BeltevikCameraX<U>(lifecycle, useCase.sourceClass, useCase.fabricClass)
            instance.useCase = useCase
            // Set before fabricInit runs, so if fabricInit throws, the new camera stays active.
            _activeCamera = instance
            // Convenience for directly providing arguments, setup happens in the same thread!
            fabricInit?.invoke(instance.fabric as F)
            return instance
        }

        /**
         * Destroys the currently active camera, if there is one.
         *
         * If its lifecycle is at least [Lifecycle.State.STARTED],
         * a [Lifecycle.Event.ON_DESTROY] is sent to it first.
         */
        fun destroy() {
            _activeCamera?.let { instance ->
                DLog.debug("BeltevikCameraX", "Previous camera not yet stopped, destory it, to allow new camera")
                // Cleared before the lifecycle is driven to DESTROYED, so the controller callback
                // fails its active-camera check and leaves the cleanup to this method.
                _activeCamera = null
                val registry = instance.lifecycleRelay.registry
                // ON_DESTROY is pushed only from STARTED or RESUMED. A camera still in INITIALIZED
                // or CREATED is only unregistered.
                if (registry.currentState.isAtLeast(Lifecycle.State.STARTED)
                        && registry.currentState != Lifecycle.State.DESTROYED) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                }
                // Runs after ON_DESTROY, so the source and fabric are still registered while the
                // destroy event is handled.
                instance.destroy()
            }
        }
    }
}
