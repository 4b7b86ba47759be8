/*
 * Runs the 360-degree car recording screen: it shows the camera preview with an overlay for the
 * selected capture mode, starts and stops recording from the record button or the volume keys, and
 * then finalizes the recorded file. State is shared with the rest of the flow through
 * activity-scoped view models, and the result of each dialog comes back through fragment result
 * listeners registered in onViewCreated. When a capture completes, the file is checked and renamed
 * to fyuse.fyu on the IO dispatcher, then saved to the session. The flow then either finishes the
 * activity (recording-only mode), goes to finalizeRecording, or opens the quality-failure preview.
 * Mode changes reach the camera only through updateCaptureModeUi, which does nothing until
 * initCaptureControl has set captureControl.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.Manifest
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RestrictTo
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.controls.FyuseCaptureControl
import com.beltevik.sdk.camerax.display.CameraXPreviewView
import com.beltevik.sdk.camerax.events.CameraProcessingEvent
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.internal.plugins.fyuse.FyuseRecordingMode
import com.beltevik.sdk.camerax.model.CaptureEvent
import com.beltevik.sdk.camerax.model.CaptureEvent.CaptureStatus
import com.beltevik.sdk.camerax.postEvent
import com.beltevik.sdk.camerax.usecase.CarFyuseUseCase
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.ext.compute.pipeline.ARLoopClosurePipeline
import com.beltevik.sdk.common.ext.util.FyuseUtils
import com.beltevik.sdk.common.internal.device.DeviceCapabilities
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.analytics.CarModeEvents
import com.beltevik.sdk.ext.carmodeflow.damagetags.NavigationHost
import com.beltevik.sdk.ext.carmodeflow.damagetags.configFreestyle
import com.beltevik.sdk.ext.carmodeflow.damagetags.validateFyuse
import com.beltevik.sdk.ext.carmodeflow.damagetags.addGuideItem
import com.beltevik.sdk.ext.carmodeflow.damagetags.finishWithResultCode
import com.beltevik.sdk.ext.carmodeflow.damagetags.showGuide
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.OrientationViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeFragmentCapture360Binding
import com.beltevik.sdk.ext.carmodeflow.model.CameraMode
import com.beltevik.sdk.ext.carmodeflow.overlay.AlignmentOverlay
import com.beltevik.sdk.ext.carmodeflow.overlay.CarModeOverlay
import com.beltevik.sdk.ext.sessionshare.session.cleanupLeftovers
import com.beltevik.sdk.ext.taggingcapture.ActionToAlertDialogFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.views.CameraViews
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeBottomButtonsBinding
import com.beltevik.sdk.ext.taggingcapture.internal.util.FileCallbackHolder
import com.beltevik.sdk.ext.taggingcapture.internal.util.KeyDownListener
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateRequiringKey
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.taggingcapture.internal.widget.ProtectedRecordingButton
import com.beltevik.sdk.ext.taggingcapture.ui.BaseCameraFragment
import com.beltevik.sdk.ext.ui.setOnProtectedSingleClickListener
import com.beltevik.sdk.ext.ui.tintNavigationIcon
import com.beltevik.sdk.ext.ui.toCloseNavigationIcon
import com.beltevik.sdk.ext.utils.ScreenLog
import com.beltevik.sdk.ext.utils.applyFullscreenFlags
import com.beltevik.sdk.ext.utils.clearKeepScreenOn
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.keepScreenOn
import com.beltevik.sdk.ext.utils.lockScreenOrientation
import com.beltevik.sdk.ext.utils.setTextResetCompound
import com.beltevik.sdk.ext.utils.unlockScreenOrientation
import com.beltevik.sdk.ext.utils.visible
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import proguard.KeepName

@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
class Capture360Fragment :
    BaseCameraFragment<CarFyuseUseCase>(R.layout.carmode_fragment_capture_360),
    CameraViews,
    KeyDownListener,
    NavigationHost {
    companion object {
        private val TAG = Capture360Fragment::class.java.simpleName
        /**
         * Used both as the dialog key in setupCarModeMenu and as the listener key in
         * onViewCreated; the two must stay equal or the chosen mode is never received.
         */
        private const val selectCaptureModeKey = "selectCaptureMode360Fragment"
        /**
         * Pairs the recording-failure alert opened from recordingListener with its result listener
         * in onViewCreated.
         */
        private const val recordingNotLongEnoughKey = "recordingNotLongEnoughResult"

        const val requestCode = 4429

        fun getLogTag() = TAG
    }

    /**
     * Null until initCaptureControl casts cameraControl(). updateCaptureModeUi and onPause
     * tolerate null, while initCaptureControl, startRecording and toggleRecording dereference it
     * with !!.
     */
    private var captureControl: FyuseCaptureControl? = null

    /**
     * Activity-scoped, so later destinations in the flow see the same session, mode and settings;
     * the factory reads the activity's launching intent.
     */
    private val captureViewModel: CarModeFlowViewModel by activityViewModels {
        SessionViewModelFactory(this, requireActivity().intent)
    }

    /**
     * The factory captures captureViewModel, so the first access to this property also creates
     * captureViewModel if it does not exist yet.
     */
    private val recordingViewModel: ProcessViewModel by activityViewModels {
        ProcessViewModelFactory(this, captureViewModel)
    }

    /**
     * Orientation-driven navigation is registered on this in prepareCapture and removed in
     * startRecording and onPause, so rotating the device cannot navigate away mid-recording.
     */
    private val sessionViewModel: OrientationViewModel by activityViewModels()

    private val binding by viewBinding(CarmodeFragmentCapture360Binding::bind)
    private val navDirectionsLiveData = MutableLiveData<NavDirections?>()

    /**
     * Exposed for NavigationHost; the backing live data is created once per fragment instance and
     * not per view.
     */
    override val navigationEvents: MutableLiveData<NavDirections?>
        get() = navDirectionsLiveData

    /**
     * Applies the current mode only while this fragment is the current navigation destination, so
     * a result that arrives while another destination is on top does not touch the camera or
     * overlays.
     */
    private fun updateCaptureModeUi() {
        val counterControl = this.captureControl ?: return

        val navController = findNavController()
        if (navController.currentDestination?.id == R.id.dest_capture_360_fragment) {
            // Turntable records in TURNTABLE mode with the alignment overlay, Manual records in
            // CARV2 with the car overlay, and Freestyle leaves for the static photo screen without
            // touching the camera.
            when (captureViewModel.currentMode) {
                CameraMode.TurntableMode -> {
                    counterControl.setRecordingMode(FyuseRecordingMode.TURNTABLE)
                    carModeOverlay.view.gone()
                    alignmentOverlay.view.visible()
                }
                CameraMode.ManualMode -> {
                    counterControl.setRecordingMode(FyuseRecordingMode.CARV2)
                    carModeOverlay.view.visible()
                    alignmentOverlay.view.gone()
                }
                CameraMode.FreestyleMode -> {
                    navController.navigateSafely(Capture360FragmentDirections.toStaticPhoto())
                }
            }

            // Freestyle is excluded because that branch has already navigated away; onlyIfNotShown
            // keeps repeated mode switches from reopening the guide.
            if (captureViewModel.currentMode != CameraMode.FreestyleMode) {
                showGuide(captureViewModel, onlyIfNotShown = true, allowSkipping = true)
            }
        }
    }

    private fun cancelCaptureFlow() {
        // There's no previous destination on the navigation stack,
        // so we finish this activity and notify our caller.
        val navController = findNavController()
        // popBackStack returns true when it stepped back to an earlier destination; in that case
        // the session is left as it is and nothing below runs.
        if (navController.popBackStack()) return

        DLog.e(
            getLogTag(),
            "The user canceled the capture 360 flow '${captureViewModel.session.getSessionName()}'"
        )

        // try to delete leftovers
        launchIfViewCreated {
            // The cleanup is only launched here; finishWithResultCode runs right after the launch,
            // without waiting for the cleanup to complete.
            captureViewModel.session.cleanupLeftovers()
        }

        // Finish the current activity, and set the result
        finishWithResultCode(captureViewModel, Activity.RESULT_CANCELED)
    }

    /**
     * The mode button is made visible only when more than one mode is allowed. It is called again
     * after a failed capture because startRecording hides the button.
     */
    private fun setupCarModeMenu() {
        val allowedModes = captureViewModel.allowedModes
        if (allowedModes.size > 1) {
            binding.carModeButtonMenu.carModeButtonMenu.setOnClickListener {
                // open the capture mode selection
                findNavController().navigateRequiringKey(
                    CarModeFlowDirections.actionToSelectionDialog(
                        key = selectCaptureModeKey,
                        items = captureViewModel.allowedModeNames,
                        current = captureViewModel.currentModeName
                    )
                )
            }
            binding.carModeButtonMenu.carModeButtonMenu.visible()
        }
    }

    /**
     * The fragment serves as its own CameraViews; the overrides below map each slot of the base
     * camera UI to a view in this layout.
     */
    override fun getCaptureView(): CameraViews = this

    override val progress: ProgressBar get() = binding.carModeProgress.carModeProgress
    override val statusText: TextView get() = binding.carModeMessage.carModeMessage
    /**
     * The wide-angle toggle container is hidden in startRecording and shown again after a failure
     * only when hasWideAngleCamera() is true.
     */
    override val controlBar: ViewGroup get() = binding.carModeWideAngleToggleContainer.carModeWideAngleToggleContainer
    override fun getUseCase(): CarFyuseUseCase = CarFyuseUseCase
    override val previewView: CameraXPreviewView get() = binding.carModePreviewContainer.carModePreviewCameraX
    override val seekBar: SeekBar get() = binding.carModeWideAngleToggleContainer.carModeWideAngleToggle
    override val recordButton: ProtectedRecordingButton
        get() = getBottomButtonsBinding().carModeRecord

    /**
     * Binds the merged bottom-button layout from the root again on every call, so each access to
     * recordButton goes through a fresh binding of the same views.
     */
    private fun getBottomButtonsBinding() : FyuTaggingMergeBottomButtonsBinding {
        return FyuTaggingMergeBottomButtonsBinding.bind(binding.root)
    }

    /**
     * Both overlays are assigned in onViewCreated before super.onViewCreated runs;
     * updateCaptureModeUi reads their views, so it must not run before that point.
     */
    internal lateinit var carModeOverlay: CarModeOverlay
    internal lateinit var alignmentOverlay: AlignmentOverlay
    override val overlayView: View get() = binding.carModeWideAngleToggleContainer.carModeWideAngleTogglePlus
    override val bottomBar: ViewGroup get() = binding.carModePreviewContainer.carModePreviewContainer
    override val topBar: View get() = binding.carModeWideAngleToggleContainer.carModeWideAngleToggleMinus
    fun getToolbar(): Toolbar = binding.carModeToolbar.carModeToolbar

    /**
     * A restored session is locked to landscape before the base preparation starts. The
     * orientation observer forces navigation only when the navigation state was not restored, and
     * the mode UI is applied last.
     */
    override fun prepareCapture() {
        if (captureViewModel.isSessionRestored) {
            requireActivity().lockScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        }
        super.prepareCapture()

        // Register to orientation changes
        sessionViewModel.observeNavigation(
            viewLifecycleOwner,
            findNavController(),
            R.id.dest_capture_360_fragment,
            forceNavigate = isNavigationRestored().not()
        )
        updateCaptureModeUi()
    }

    /**
     * onViewCreated checks every permission in this same list before locking orientation for a
     * restored session.
     */
    override fun getRequiredPermissions(): Array<String> {
        return if (captureViewModel.isCameraPermissionRequired) super.getRequiredPermissions() else arrayOf(
            Manifest.permission.CAMERA
        )
    }

    fun hasCameraPreview(): Boolean = true

    /**
     * Also fixes the car overlay's aspect in onViewCreated, so the overlay frame follows the photo
     * resolution.
     */
    override fun getImageResolution(): ImageResolution = captureViewModel.photoResolution
    override fun canSwitchCamera(): Boolean = false
    override fun getPreferredCameras(): Array<String> = captureViewModel.preferredCameras
    fun isExposureLocked(): Boolean = captureViewModel.isExposureLocked

    /**
     * Loop closure detection is registered as a processing pipeline only when the device
     * capabilities report it. The mode UI is applied here as well as in prepareCapture, and
     * updateCaptureModeUi skips while captureControl is still null.
     */
    override fun onCameraReady() {
        super.onCameraReady()

        // enable online loop closure detection if available
        if (DeviceCapabilities.getInstance().isLoopClosureEnabled()) {
            DLog.e(TAG, "Enabled online loop closure detection")
            dispatcher().postEvent(
                CameraProcessingEvent.Register(
                    ARLoopClosurePipeline()
                )
            )
        }
        updateCaptureModeUi()
    }

    /**
     * The cast requires that the camera control for CarFyuseUseCase is a FyuseCaptureControl.
     * Capture uses the high-resolution setting, while processing uses what
     * ImageResolution.smallerOf returns for the high and low settings.
     */
    override fun initCaptureControl() {
        captureControl = cameraControl() as FyuseCaptureControl

        // exposureControl() may return null, and then both exposure settings are skipped; scaling
        // follows the exposure-lock setting.
        exposureControl()?.enableLowLightMode = captureViewModel.isLowLightExposure
        exposureControl()?.enableScaling = captureViewModel.isExposureLocked
        cameraControl().captureResolution = captureViewModel.getHighResolution()
        captureControl!!.processingResolution =
            ImageResolution.smallerOf(
                captureViewModel.getHighResolution(),
                captureViewModel.getLowResolution()
            )
    }

    override fun isOverheatWarningEnabled(): Boolean {
        return captureViewModel.isOverheatWarnings
    }

    override fun isForceWideAngleEnabled(): Boolean {
        return captureViewModel.isForceWideAngle
    }

    /**
     * Events that arrive after the view is destroyed are dropped. Only capture events are handled,
     * and their UI work is posted to the preview view so it runs on the main thread even when the
     * event comes from another thread.
     */
    private val recordingListener: (CameraRecordingEvent) -> Unit = recordingListener@{
        if (view == null) return@recordingListener
        when (it) {
            is CameraRecordingEvent.CaptureEvent -> {
                // post to update UI
                previewView.post {
                    when (it.event.captureStatus) {
                        // The button stays in PROCESSING until a completed or failed event
                        // arrives.
                        CaptureStatus.CAPTURE_STOPPED -> {
                            statusText.setTextResetCompound(R.string.fyu_finalizing_fyuse)
                            recordButton.state = ProtectedRecordingButton.State.PROCESSING
                        }
                        CaptureStatus.CAPTURE_COMPLETED -> {
                            // Completion runs in three stages: checking the file on IO, renaming
                            // it on IO, and then saving it to the session and choosing the next
                            // screen.
                            launchIfViewCreated {
                                val session = captureViewModel.session
                                val qualityRules = captureViewModel.qualityRules
                                var recordedFile = File(it.event.recordedFyuseLocation)
                                val recordedPath = it.event.recordedFyuseLocation
                                val isFyuseFileCreated = withContext(Dispatchers.IO) {
                                    // A registered callback receives the recorded file before the
                                    // existence and format checks run.
                                    FileCallbackHolder.callback?.invoke(recordedFile)
                                    // The file must exist and must also pass
                                    // FyuseUtils.isFyuseFile. Either failure is logged with the
                                    // path and yields false.
                                    return@withContext if (!recordedFile.exists()) {
                                        DLog.error(
                                            getLogTag(),
                                            "The recorded fyuse was not correctly written. The file does not exist: $recordedPath"
                                        )
                                        false
                                    } else if (!FyuseUtils.isFyuseFile(recordedFile)) {
                                        DLog.error(
                                            getLogTag(),
                                            "The recorded fyuse was not correctly written. FyuseUtils.isFyuseFile(f) returns `false`: $recordedPath"
                                        )
                                        false
                                    } else {
                                        true
                                    }
                                }
                                if (!isFyuseFileCreated) {
                                    // Deletes the file and feeds a failure event back into
                                    // recordingListener, so finalization errors reach the same
                                    // failure handling as camera-reported ones.
                                    onFinalizationFailed(recordedFile)
                                    return@launchIfViewCreated
                                }

                                // A recording written to <open path>/fyuse.fyu.tmp, as
                                // startRecording requests, is renamed to <open path>/fyuse.fyu.
                                // Any earlier fyuse.fyu is deleted first so the rename can take
                                // that name.
                                val savedFile = withContext(Dispatchers.IO) {
                                    val baseFile = File(recordedFile.parentFile, "fyuse.fyu")

                                    if (baseFile.exists()) baseFile.delete()

                                    recordedFile.renameTo(baseFile)

                                    // recordedFile is repointed even if renameTo failed; the
                                    // existence check that follows decides whether the save
                                    // counts.
                                    recordedFile = baseFile

                                    if (!baseFile.exists()) {
                                        DLog.error(
                                            TAG,
                                            "The recorded fyuse could not be saved or renamed. The file does not exist"
                                        )
                                        onFinalizationFailed(File(recordedPath))
                                        return@withContext false
                                    }

                                    return@withContext true
                                }
                                // On this failure onFinalizationFailed has already run inside the
                                // IO block, so the coroutine only has to stop.
                                if (!savedFile) {
                                    return@launchIfViewCreated
                                }
                                session.saveMainCapture(recordedFile)

                                // this should happen even in the recording only mode.
                                if (session.configFreestyle == true) {
                                    session.configFreestyle = false
                                }

                                // Recording-only mode builds the result intent on IO with the
                                // saved path as an extra, finishes the activity, and skips quality
                                // validation and all further navigation.
                                if (captureViewModel.isRecordingOnly) {
                                    val act = requireActivity()
                                    withContext(Dispatchers.IO) {
                                        val result = captureViewModel.buildResultIntent(true)
                                        result.putExtra(
                                            "RESULT_EXTRA_RECORDED_PATH",
                                            recordedFile.absolutePath
                                        )
                                        act.setResult(Activity.RESULT_OK, result)
                                    }
                                    act.finish()
                                    CarModeEvents.reportRecordingDone()

                                    return@launchIfViewCreated
                                }

                                // With no quality rules, the recording goes straight to
                                // finalizeRecording.
                                if (captureViewModel.qualityRules == null || qualityRules.isNullOrEmpty()) {
                                    finalizeRecording(recordedFile)
                                    return@launchIfViewCreated
                                }

                                // An empty validation result finalizes normally. Otherwise the
                                // failures and the saved file's path go to the quality-failure
                                // preview, and orientation is restored here because
                                // finalizeRecording, which would do it, is not called.
                                withContext(Dispatchers.Main) {
                                    val results = session.validateFyuse(
                                        recordedFile,
                                        qualityRules
                                    )

                                    if (results.isEmpty()) {
                                        finalizeRecording(recordedFile)
                                        return@withContext
                                    }

                                    findNavController().navigateSafely(
                                        Capture360FragmentDirections.toPreviewQualityFailed(
                                            failures = results.toTypedArray(),
                                            postCapture = true,
                                            resultFile = recordedFile.absolutePath
                                        )
                                    )

                                    this@Capture360Fragment.restoreOrientation()
                                }
                            }
                        }
                        // Puts back the controls hidden by startRecording: toolbar, mode menu and,
                        // on wide-angle devices, the control bar. The failure is reported on both
                        // branches below.
                        CaptureStatus.CAPTURE_FAILED -> {
                            // since the capture was canceled we shall restore this
                            restoreOrientation()

                            val description = it.event.description
                            DLog.e(getLogTag(), description)
                            resetRecordingUi()

                            getToolbar().visible()
                            setupCarModeMenu()

                            if (hasWideAngleCamera()) controlBar.visible()

                            // The description is matched as an exact string. Only this validation
                            // text leads to the quality-failure preview; every other description
                            // opens an alert.
                            if ("CAPTURE_FAILED. Validation failed." == description) {
                                // On validation failure the preview screen is given the temporary
                                // file in the session folder, since no renamed file exists.
                                val files = recordingViewModel.getFiles().value ?: emptyList()

                                findNavController().navigateSafely(
                                    Capture360FragmentDirections.toPreviewQualityFailed(
                                        failures = files.toTypedArray(),
                                        postCapture = true,
                                        resultFile = File(
                                            captureViewModel.getOpenPath(),
                                            "fyuse.fyu.tmp"
                                        ).absolutePath
                                    )
                                )
                            } else {
                                statusText.visibility = View.GONE

                                // The message depends on the description: the exact
                                // not-enough-frames text gets its own message, and any other
                                // description gets the generic one.
                                findNavController().navigateRequiringKey(
                                    ActionToAlertDialogFragmentDirections.actionToAlertDialogFragment(
                                        key = recordingNotLongEnoughKey,
                                        title = R.string.fyu_error,
                                        message = if ("CAPTURE_FAILED. Not enough frames recorded." == description) {
                                            R.string.fyu_recording_failed_not_enough_frames
                                        } else {
                                            R.string.fyu_recording_failed_unexpected_issue
                                        },
                                        positive = R.string.fyu_ok,
                                        negative = -1
                                    )
                                )
                            }

                            CarModeEvents.reportRecordingFailed()
                        }
                        else -> Unit
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Runs on the main thread. The session capture is reported and processing is ensured before
     * navigation. A static image flow wins over canSkipCapture, and the exit flow is the fallback
     * when neither is true.
     */
    internal suspend fun finalizeRecording(resultFile: File) = withContext(Dispatchers.Main) {
        CarModeEvents.reportSessionCap(captureViewModel.session, "cap360")
        recordingViewModel.ensureProcessed()
        navigate(
            when {
                captureViewModel.isStaticImageFlow -> Capture360FragmentDirections.toStaticPhoto()
                captureViewModel.canSkipCapture() -> Capture360FragmentDirections.toProcessing()
                else -> Capture360FragmentDirections.toExitFlow()
            }
        )
        restoreOrientation()
    }

    /**
     * May be called from the IO dispatcher; the failure UI still lands on the main thread because
     * recordingListener posts its UI work to the preview view.
     */
    private fun onFinalizationFailed(tmpFile: File?) {
        tmpFile?.delete()
        recordingListener.invoke(
            CameraRecordingEvent.CaptureEvent(
                CaptureEvent.captureFailed(
                    "Finalization failed"
                )
            )
        )
    }

    override val recordingEventListener: ((CameraRecordingEvent) -> Unit)?
        get() = recordingListener

    /**
     * Orientation observers are removed before capture starts so a rotation cannot navigate away.
     * Recording goes to the temp file in the session's open path, and orientation is locked only
     * for sessions that are not restored, since restored ones are already locked to landscape.
     */
    private fun startRecording() {
        sessionViewModel.removeObservers()
        captureControl!!.startCapture(File(captureViewModel.getOpenPath(), "fyuse.fyu.tmp"))

        binding.carModeButtonMenu.carModeButtonMenu.gone()
        controlBar.gone()
        getToolbar().gone()
        recordButton.state = ProtectedRecordingButton.State.RECORDING
        requireActivity().keepScreenOn()

        if (captureViewModel.isSessionRestored.not()) {
            requireActivity().lockScreenOrientation()
        }
    }

    /**
     * Unlocks only for sessions that are not restored, and only from NOSENSOR or LOCKED, so a
     * restored session's landscape lock and any other requested orientation are left in place.
     */
    private fun restoreOrientation() {
        if (captureViewModel.isSessionRestored.not()) {
            when (requireActivity().requestedOrientation) {
                ActivityInfo.SCREEN_ORIENTATION_NOSENSOR,
                ActivityInfo.SCREEN_ORIENTATION_LOCKED -> {
                    requireActivity().unlockScreenOrientation()
                }
            }
        }
    }

    /**
     * tryLock drops a toggle that arrives while another holds the capture mutex instead of queuing
     * it. After a stop the button is disabled, and onKeyDown checks isEnabled, so volume keys
     * cannot request a second stop during finalization.
     */
    fun toggleRecording() {
        val mutex = captureMutex()
        if (mutex.tryLock()) {
            try {
                if (captureControl!!.recording.not()) {
                    startRecording()
                } else {
                    captureControl!!.stopCapture()
                    recordButton.isEnabled = false
                }
            } finally {
                mutex.unlock()
            }
        }
    }

    /**
     * Returns true only when a toggle was issued. Null is returned when the view is gone,
     * volume-button capture is off, the button is disabled, or the key is not a volume key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean? =
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (view == null || !captureViewModel.isVolumeButtonCapture) {
                    null
                } else if (recordButton.isEnabled) {
                    toggleRecording()
                    true
                } else {
                    null
                }
            }
            else -> null
        }


    /**
     * An active capture is stopped on pause so recording does not continue in the background;
     * keep-screen-on and the orientation observers are also dropped.
     */
    override fun onPause() {
        super.onPause()

        captureControl?.apply {
            if (recording) stopCapture()
        }

        requireActivity().clearKeepScreenOn()
        sessionViewModel.removeObservers()
    }

    /**
     * Fullscreen flags are reapplied on every resume.
     */
    override fun onResume() {
        super.onResume()
        requireActivity().applyFullscreenFlags()
    }

    /**
     * The order matters here. Overlays and record-button texts are set up before
     * super.onViewCreated, and the listeners and dialogs after it. A restored session locks to
     * landscape here only if every required permission is already granted.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ScreenLog.onScreenEvent("cap_360")

        if (captureViewModel.isSessionRestored
            && getRequiredPermissions().all {
                ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
            }
        ) {
            // Request a lock here if we already have the permissions.
            requireActivity().lockScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        }
        requireActivity().applyFullscreenFlags()

        // Both overlays start hidden; updateCaptureModeUi later shows the one that matches the
        // current mode.
        carModeOverlay = CarModeOverlay(false)
        alignmentOverlay = AlignmentOverlay()
        carModeOverlay.createView(layoutInflater, bottomBar, true)
        alignmentOverlay.createView(layoutInflater, bottomBar, true)
        carModeOverlay.aspect = getImageResolution().aspect
        carModeOverlay.view.gone()

        alignmentOverlay.view.gone()

        recordButton.idleText = R.string.fyu_start_recording
        recordButton.recordingText = R.string.fyu_stop_recording

        super.onViewCreated(view, savedInstanceState)
        statusText.setTextResetCompound(R.string.fyu_tap_to_focus)
        carModeOverlay.showPlus(true)

        recordButton.setOnProtectedSingleClickListener {
            toggleRecording()
        }

        setupCarModeMenu()
        showGuide(captureViewModel, onlyIfNotShown = true, allowSkipping = true)

        getToolbar().toCloseNavigationIcon()
        getToolbar().tintNavigationIcon(R.attr.colorOnImmersiveBackground)
        getToolbar().setNavigationOnClickListener {
            cancelCaptureFlow()
        }

        // add show guide button to top bar:
        getToolbar().addGuideItem(captureViewModel.isFyuseGuideEnabled) {
            showGuide(captureViewModel, showAlways = true, allowSkipping = true)
        }

        // Tied to the view's lifecycle, so back presses cancel the flow only while this view
        // exists.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(
                true // default to enabled
            ) {
                override fun handleOnBackPressed() {
                    cancelCaptureFlow()
                }
            }
        )

        // The 50 ms delay runs before the result is read. A missing "result" gives
        // Integer.MIN_VALUE, which becomes null and falls back to ManualMode, as does an index
        // with no mode. A found mode's key is stored in the default shared preferences.
        setFragmentResultListener(selectCaptureModeKey) { _, bundle ->
            launchIfViewCreated {
                // wait briefly before handling the result
                delay(50)
                val result = bundle.getInt(
                    "result",
                    Integer.MIN_VALUE
                ).takeIf { it != Integer.MIN_VALUE }

                requireActivity().applyFullscreenFlags()
                captureViewModel.currentMode = result?.let {
                    captureViewModel.allowedModes[it]?.also { mode ->
                        PreferenceManager.getDefaultSharedPreferences(FyuseSDK.getContext()).edit()
                            .putString("KEY_LAST_SELECTED_MODE", mode.key)
                            .apply()
                    }
                } ?: CameraMode.ManualMode
                updateCaptureModeUi()
            }
        }

        // Only a result of -1 reapplies the fullscreen flags; any other result is ignored.
        setFragmentResultListener(recordingNotLongEnoughKey) { _, bundle ->
            launchIfViewCreated {
                // wait briefly before handling the result
                delay(50)
                val result = bundle.getInt(
                    "result",
                    Integer.MIN_VALUE
                )
                if (result == -1) {
                    // Try to restore fullscreen if needed.
                    requireActivity().applyFullscreenFlags()
                }
            }
        }

        // Called last, after every result listener and click handler is registered.
        observeNavigation()
    }
}
