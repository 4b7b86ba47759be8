/*
 * Connects a Camera2 camera to the SDK's lifecycle and event flow. setup stores the camera info
 * and session config, then on SingleThreadDispatcher either creates a camera or releases the
 * current one and creates the new one when it reports RELEASED. onEvent forwards each event to the
 * camera, swaps in replacement output configs and reapplies them through update, and marks the
 * source ready on CameraReady. update reconfigures in place for the same camera id, or closes the
 * camera and reruns setup for another id. setup must run before update or an OutputConfigEvent,
 * because cameraInfo and sessionConfigBuilder are lateinit.
 */
package com.beltevik.sdk.camerax.internal.camera2

import androidx.annotation.RestrictTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import com.beltevik.sdk.camerax.CameraSource
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.Camera
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.SessionConfig
import com.beltevik.sdk.camerax.camera2.Camera2Factory
import com.beltevik.sdk.camerax.camera2.Camera2OutputConfig
import com.beltevik.sdk.camerax.camera2.Camera2SessionConfig
import com.beltevik.sdk.camerax.capture.executor.SingleThreadDispatcher
import com.beltevik.sdk.camerax.captureevents.CameraControlEvent
import com.beltevik.sdk.camerax.dispatch.sync.FrameSyncDispatcher
import com.beltevik.sdk.camerax.events.CameraEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.imu.DeviceOrientationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import proguard.KeepLib

/**
 * Camera source backed by the Camera2 API.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
open class Camera2Source(
  private var dispatcher: Dispatcher<Event>,
  final override val lifecycleController: LifecycleController
) : CameraSource {
  override lateinit var cameraInfo: CameraInfo

  /**
   * Set true only by a CameraReady event; start, stop, update and destroy reset it to false.
   */
  private var isReady: Boolean = false

  override val ready: Boolean
    get() = isReady

  final override var eventDispatcher: Dispatcher<Event>
    get() = dispatcher
    set(value) {
      dispatcher = value
    }

  private var camera: Camera2CameraImpl? = null
  private lateinit var sessionConfigBuilder: Camera2SessionConfig.Builder
  /**
   * Property initializers run before the init block, so this provider gets the constructor's
   * dispatcher, not the router's.
   */
  private val orientationProvider = DeviceOrientationProvider(dispatcher, lifecycleController)

  internal var eventRouter = FrameSyncDispatcher(
    parentDispatcher = dispatcher,
    lifecycleController = lifecycleController
  )

  init {
    // From here on, eventDispatcher and any camera built in createCamera use the router's
    // dispatcher instead of the constructor's.
    dispatcher = eventRouter.getEventDispatcher()
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  override fun destroy() {
    isReady = false
    camera?.release()
    camera = null
    eventRouter.destroy()
  }

  override fun onEvent(event: Event) {
    camera?.onEvent(event)
    when (event) {
      is CameraControlEvent.OutputConfigEvent -> {
        (event.outputConfig as? Camera2OutputConfig)?.let { outputConfig ->
          sessionConfigBuilder.outputConfigs.firstOrNull {
            it.key == event.outputConfig.key
          }?.let {
            sessionConfigBuilder.outputConfigs.remove(it)
            sessionConfigBuilder.outputConfigs.add(outputConfig)
          }

          // A null cameraInfo makes update keep the current camera id, so this takes the
          // reconfigure-in-place branch.
          update(null, sessionConfigBuilder.build())
        }
      }
      is CameraEvent.CameraReady -> {
        this.isReady = true
        eventRouter.activate()
      }
    }
  }

  override fun setup(cameraInfo: CameraInfo, sessionConfig: SessionConfig) {
    this.cameraInfo = cameraInfo
    sessionConfigBuilder = Camera2SessionConfig.Builder().apply { set(sessionConfig) }

    // An existing camera is released first; the new one is created once it reports RELEASED.
    launch(SingleThreadDispatcher.dispatcher) {
      camera?.let { camera ->
        withContext(Dispatchers.Main) {
          // Binding the observer to the controller's lifecycle lets LiveData remove it once that
          // lifecycle is destroyed.
          camera.stateLiveData.observe(object : LifecycleOwner {
            override fun getLifecycle(): Lifecycle = lifecycleController.lifecycle
          }, object : Observer<Camera.CameraState> {
            override fun onChanged(state: Camera.CameraState) {
              if (state == Camera.CameraState.RELEASED) {
                createCamera(cameraInfo)
              }
            }
          })
        }
        // The observer is registered on the main thread before release, so the RELEASED state that
        // triggers createCamera is observed.
        stop()
        this@Camera2Source.camera?.release()
        this@Camera2Source.camera = null
      } ?: createCamera(cameraInfo)
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  @Suppress("UNUSED")
  open fun start() {
    isReady = false
    eventRouter.activate()
    // If no camera exists yet, createCamera opens it itself when the lifecycle is already STARTED.
    if (camera != null && this::cameraInfo.isInitialized) {
      camera?.openAndConfigure()
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  @Suppress("UNUSED")
  open fun stop() {
    isReady = false
    camera?.checkLegacyDevice()
    eventRouter.deactivate()
    eventRouter.releasePending()
  }

  override fun update(cameraInfo: CameraInfo?, sessionConfig: SessionConfig?) {
    isReady = false
    val updateInfo = cameraInfo ?: this.cameraInfo
    launch(SingleThreadDispatcher.dispatcher) {
      // Example: update(null, cfg) keeps this.cameraInfo, so the ids match and only the session
      // config is replaced.
      if (updateInfo.cameraId == this@Camera2Source.cameraInfo.cameraId) {
        this@Camera2Source.cameraInfo = updateInfo
        sessionConfig?.let {
          this@Camera2Source.sessionConfigBuilder =
            Camera2SessionConfig.Builder().apply { set(it) }
        }
        this@Camera2Source.camera?.configure(this@Camera2Source.sessionConfigBuilder)
      } else {
        // A different id closes the current camera; setup then releases it and builds the new
        // camera once it reports RELEASED.
        this@Camera2Source.camera?.close()
        this@Camera2Source.setup(
          updateInfo,
          sessionConfig ?: this@Camera2Source.sessionConfigBuilder.build()
        )
      }
    }
  }

  private fun LifecycleController.LifecycleKnower.createCamera(cameraInfo: CameraInfo) {
    val camera = Camera2Factory.createCamera(
      cameraId = cameraInfo.cameraId,
      eventDispatcher = dispatcher,
      lifecycleController = this.lifecycleController
    ) as Camera2CameraImpl
    camera.configure(sessionConfigBuilder)
    // A camera created before ON_START stays configured but closed until start opens it.
    if (isAtLeast(Lifecycle.State.STARTED)) {
      camera.openAndConfigure()
    }
    // The camera is stored only after it has been configured and, if the lifecycle allows, opened.
    this@Camera2Source.camera = camera
  }

  companion object {
    /**
     * JvmStatic lets Java callers use Camera2Source.create without going through the companion
     * instance.
     */
    @JvmStatic
    @KeepLib
    fun create(
      eventDispatcher: Dispatcher<Event>,
      lifecycleController: LifecycleController
    ): Camera2Source = Camera2Source(eventDispatcher, lifecycleController)
  }
}
