package com.beltevik.sdk.ext.taggingcapture.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.camerax.BeltevikCameraX
import com.beltevik.sdk.camerax.CameraSource
import com.beltevik.sdk.camerax.Fabric
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera2.Camera2Factory
import com.beltevik.sdk.camerax.camera2.setup
import com.beltevik.sdk.camerax.controls.CaptureControl
import com.beltevik.sdk.camerax.controls.RecordingCaptureControl
import com.beltevik.sdk.camerax.controls.ScalingExposureControl
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.usecase.UseCase
import com.beltevik.sdk.ext.taggingcapture.ActionToMissingPermissionFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.camera.CameraSelectViewModel
import com.beltevik.sdk.ext.taggingcapture.internal.util.OverheatingLifecycleRelay
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.widget.ProtectedRecordingButton
import com.beltevik.sdk.ext.taggingcapture.views.CameraViews
import com.beltevik.sdk.ext.taggingcapture.ui2.createButtonStateHandler
import com.beltevik.sdk.ext.taggingcapture.ui2.createWarningStateHandler
import kotlinx.coroutines.sync.Mutex

/**
 * Base of the tag camera screens. It asks for [getRequiredPermissions], binds the camera of
 * [createUseCase] to the preview of [getCaptureView] while the view is resumed and the device is
 * not too hot, hands the capture control to the subclass hooks once bound, and shows the heat
 * state on the record button and in warnings.
 */
abstract class BaseCameraFragment<UC : UseCase<out CameraSource, out Fabric>>(@LayoutRes layoutId: Int) : Fragment(layoutId) {

    private val cameraSelectViewModel: CameraSelectViewModel by viewModels()

    private val captureMutex = Mutex()

    private var camera: BeltevikCameraX<UC>? = null

    private var overheatingRelay: OverheatingLifecycleRelay? = null

    /** True when the view is made again: back from another screen, or in a re-created activity. */
    private var viewRestored = false

    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), PermissionResultCallback<Any>(this))

    /** The control of the bound camera, or null while no camera is bound. */
    val controlBarControl: CaptureControl?
        get() = camera?.fabric as? CaptureControl

    /** Photo screens stay in photo mode; a screen that records says so in [isPhotoModeAllowed]. */
    val isInPhotoMode: Boolean
        get() = isPhotoModeAllowed() && controlBarControl !is RecordingCaptureControl

    /** Receives the recording events of the bound camera. */
    open val recordingEventListener: ((CameraRecordingEvent) -> Unit)? = null

    open fun getUseCase(): UC = throw IllegalStateException("${javaClass.simpleName} names no use case")

    open fun createUseCase(): UC = getUseCase()

    open fun getCarModeFragment(): CameraViews = this as CameraViews

    open fun getCaptureFragment(): CameraViews = getCarModeFragment()

    open fun getCaptureView(): CameraViews = getCaptureFragment()

    open fun getRequiredPermissions(): Array<String> = arrayOf(Manifest.permission.CAMERA)

    /** Ids of the cameras to use first; none leaves the choice to the camera selection. */
    open fun getPreferredCameras(): Array<String> = emptyArray()

    /** Whether the device's heat is told in warnings. */
    open fun isOverheatWarningEnabled(): Boolean = true

    /** The wide-angle back camera is used, where the device has one, whatever else is preferred. */
    open fun isForceWideAngleEnabled(): Boolean = false

    /** The resolution of the preview's images. */
    open fun getImageResolution(): ImageResolution = ImageResolution.TARGET_1920x1080

    /** The low-light and scaling control of the bound camera, if it has one. */
    fun exposureControl(): ScalingExposureControl? = camera?.fabric as? ScalingExposureControl

    open fun isPhotoModeAllowed(): Boolean = true

    open fun isRecordingEnabled(): Boolean = true

    open fun canSwitchCamera(): Boolean = true

    /** Called once the camera is bound, before [onCameraReady] and [restoreCaptureControl]. */
    open fun initCaptureControl() {}

    open fun onCameraReady() {}

    open fun restoreCaptureControl() {}

    /** Called once the camera is bound, before the capture-control hooks. */
    open fun applySupportedPreviewResolution() {}

    open fun applyTargetResolution() {}

    fun captureMutex(): Mutex = captureMutex

    /** Binds the camera (the permissions are granted); a screen adds what it needs around it. */
    open fun prepareCapture() {
        overheatingRelay?.let { bindCamera(it.getLifecycleOwnerLifecycle()) }
    }

    fun isNavigationRestored(): Boolean = viewRestored

    /** The bound camera, to post events to its source and fabric. */
    fun dispatcher(): Dispatcher<Event> = camera ?: throw IllegalStateException("Camera is not bound")


    /** The record button ready for the next recording (after a failed one). */
    fun resetRecordingUi() {
        getCaptureView().recordButton.state = ProtectedRecordingButton.State.IDLE
        getCaptureView().recordButton.isEnabled = true
    }

    fun cameraControl(): CaptureControl = controlBarControl ?: throw IllegalStateException("Camera is not bound")

    fun requireUseCase(): CaptureControl = cameraControl()

    fun hasWideAngleCamera(): Boolean = canSwitchCamera() && cameraSelectViewModel.wideCamera != null

    fun isWideAngleAvailable(): Boolean = hasWideAngleCamera()

    protected fun isRecording(): Boolean = (controlBarControl as? RecordingCaptureControl)?.recording == true

    private fun hasPermissions(): Boolean = getRequiredPermissions().all {
        ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getCaptureView().recordButton.state = ProtectedRecordingButton.State.PENDING
        val relay = OverheatingLifecycleRelay(viewLifecycleOwner.lifecycle, cameraSelectViewModel, isOverheatWarningEnabled(), ::isRecording)
        viewLifecycleOwner.lifecycle.addObserver(relay)
        overheatingRelay = relay
        getCaptureView().recordButton.protectedClickListener = relay.createResumeClickListener()
        cameraSelectViewModel.overheatingMutable.observe(viewLifecycleOwner, createButtonStateHandler(getCaptureView()) { camera != null })
        cameraSelectViewModel.cameraEvents.observe(viewLifecycleOwner, createWarningStateHandler(this, requireContext()))
        if (hasPermissions()) {
            prepareCapture()
        } else {
            permissionLauncher.launch(getRequiredPermissions())
        }
    }

    /**
     * Binds the camera once every permission is granted, otherwise shows the missing-permission
     * screen.
     */
    fun handlePermissionResult() {
        overheatingRelay ?: return
        if (view == null) return
        if (hasPermissions()) {
            prepareCapture()
        } else {
            findNavController().navigateSafely(
                ActionToMissingPermissionFragmentDirections.actionToMissingPermissionFragment(getRequiredPermissions())
            )
        }
    }

    private fun bindCamera(lifecycle: Lifecycle) {
        if (camera != null) return
        val bound = BeltevikCameraX.bind<UC, CameraSource, Fabric>(lifecycle, createUseCase())
        camera = bound
        // The preview's surface is made at this size once the view's texture is available.
        getCaptureView().previewView.previewResolution = getImageResolution().asSdkSize()
        bound.setup(getCaptureView().previewView, init = {
            (if (isForceWideAngleEnabled()) cameraSelectViewModel.wideCamera else null)
                ?: getPreferredCameras().firstNotNullOfOrNull { id -> runCatching { Camera2Factory.findCameras { it.cameraId == id }.first() }.getOrNull() }
                ?: cameraSelectViewModel.activeCamera ?: Camera2Factory.getBackCamera()
        })
        (bound.fabric as? RecordingCaptureControl)?.recordingListener = { event -> recordingEventListener?.invoke(event) }
        applySupportedPreviewResolution()
        applyTargetResolution()
        initCaptureControl()
        onCameraReady()
        restoreCaptureControl()
        getCaptureView().recordButton.state = ProtectedRecordingButton.State.IDLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewRestored = savedInstanceState != null
    }

    override fun onDestroyView() {
        viewRestored = true
        camera = null
        overheatingRelay = null
        super.onDestroyView()
    }
}
