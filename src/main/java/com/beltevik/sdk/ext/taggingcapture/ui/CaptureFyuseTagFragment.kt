/*
 * Records a fyuse for a tag passed in the arguments, saves it in a session directory, and passes
 * the updated tag on to the next screen. onCreateView reads the tag and session path, and
 * onViewCreated stamps the tag's type and captureSource and wires the record button and volume
 * keys to toggleCapture. toggleCapture starts or stops manual capture under captureMutex(). Camera
 * events reach recordingEventListener, which forwards them through onRecordingEvent on the main
 * thread to the processing state, the idle state or applyRecordedFile. onPause stops any active
 * recording and undoes the orientation lock and keep-screen-on flag.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.controls.FyuseCaptureControl
import com.beltevik.sdk.camerax.display.CameraXPreviewView
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.internal.plugins.fyuse.FyuseRecordingMode
import com.beltevik.sdk.camerax.model.CaptureEvent
import com.beltevik.sdk.camerax.usecase.FyuseUseCase
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.taggingcapture.tags.ScreenTag
import com.beltevik.sdk.ext.taggingcapture.views.CameraViews
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingFragmentCapturePhotoTagBinding
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeBottomButtonsBinding
import com.beltevik.sdk.ext.taggingcapture.internal.util.FileCallbackHolder
import com.beltevik.sdk.ext.taggingcapture.internal.util.KeyDownListener
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.taggingcapture.internal.widget.ProtectedRecordingButton
import com.beltevik.sdk.ext.ui.applyDarkEdgeSystemUi
import com.beltevik.sdk.ext.ui.doOnApplyMarginSystemWindowInsets
import com.beltevik.sdk.ext.ui.doOnApplySystemWindowInsets
import com.beltevik.sdk.ext.ui.setOnProtectedSingleClickListener
import com.beltevik.sdk.ext.ui.tintNavigationIcon
import com.beltevik.sdk.ext.ui.toBackNavigationIcon
import com.beltevik.sdk.ext.utils.clearKeepScreenOn
import com.beltevik.sdk.ext.utils.keepScreenOn
import com.beltevik.sdk.ext.utils.lockScreenOrientation
import com.beltevik.sdk.ext.utils.unlockScreenOrientation
import com.beltevik.sdk.ext.utils.ScreenLog
import com.beltevik.sdk.ext.utils.asFileOrNull
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.setTextResetCompound
import com.beltevik.sdk.ext.utils.showWithText
import com.beltevik.sdk.ext.utils.visible
import kotlinx.coroutines.Dispatchers
import proguard.KeepName
import java.io.File

// Captures a fyuse for a tag and hands the recorded file to the next screen.

@KeepName
open class CaptureFyuseTagFragment :
    BaseCameraFragment<FyuseUseCase>(R.layout.fyu_tagging_fragment_capture_photo_tag),
    CameraViews,
    KeyDownListener {

    private val binding by viewBinding(FyuTaggingFragmentCapturePhotoTagBinding::bind)
    /**
     * Each read calls bind on binding.root again, because the merged bottom-button views live
     * inside that root.
     */
    private val bottomButtonsBinding
        get() = FyuTaggingMergeBottomButtonsBinding.bind(binding.root)

    /**
     * Stays null until initCaptureControl runs, and toggleCapture dereferences it with !!, so a
     * press before that point throws.
     */
    private var captureControl: FyuseCaptureControl? = null
    private var captureCount = 0

    /**
     * Both lateinit fields are assigned in onCreateView before super; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tagWithData: TagWithData
    private lateinit var sessionDir: File

    /**
     * Calls super first, then casts the shared control to FyuseCaptureControl (a
     * ClassCastException if it is another type) and sets manual recording mode; here only
     * toggleCapture starts capture, and toggleCapture or onPause stops it.
     */
    override fun initCaptureControl() {
        super.initCaptureControl()
        captureControl = (cameraControl() as FyuseCaptureControl).apply {
            setRecordingMode(FyuseRecordingMode.MANUAL)
        }
    }

    override fun getUseCase(): FyuseUseCase = FyuseUseCase
    open val titleRes: Int = R.string.fyu_fyuse_tag
    fun getToolbar(): Toolbar = binding.carModeToolbar.carModeToolbar
    /**
     * A null arguments bundle, an absent value or one asFileOrNull cannot turn into a File all end
     * in the same RuntimeException.
     */
    open fun getSessionPath(): File = arguments?.getString("sessionPath").asFileOrNull(false)
        ?: throw RuntimeException("Required argument `sessionPath` missing")

    /**
     * Returns TAG, which onViewCreated writes into the tag as its captureSource.
     */
    fun getTagName() = TAG

    /**
     * The safe cast turns a wrong type into null, so a mistyped "tag" is reported as missing too.
     */
    open fun getTagArgument(): TagWithData =
        arguments?.getSerializable("tag") as? TagWithData
            ?: throw RuntimeException("Required argument `tag` missing")

    override val statusText: TextView get() = binding.carModeMessage.carModeMessage

    /**
     * Sets captureResolution on the camera control to the 2560x1440 target.
     */
    override fun applySupportedPreviewResolution() {
        cameraControl().captureResolution = ImageResolution.TARGET_2560x1440
    }

    override val previewView: CameraXPreviewView get() = binding.carModePreviewContainer.carModePreviewCameraX

    override val controlBar: ViewGroup get() = binding.carModeWideAngleToggleContainer.carModeWideAngleToggleContainer

    override val topBar: View get() = binding.carModeWideAngleToggleContainer.carModeWideAngleToggleMinus

    override val seekBar: SeekBar get() = binding.carModeWideAngleToggleContainer.carModeWideAngleToggle

    override val overlayView: View get() = binding.carModeWideAngleToggleContainer.carModeWideAngleTogglePlus

    override val bottomBar: ViewGroup get() = binding.carModePreviewContainer.carModePreviewContainer

    override val recordButton: ProtectedRecordingButton get() = bottomButtonsBinding.carModeRecord

    override val progress: ProgressBar get() = binding.carModeProgress.carModeProgress

    override fun canSwitchCamera(): Boolean = false

    override fun getCarModeFragment(): CameraViews = this

    /**
     * Reading the arguments before super makes a missing argument fail before any view is inflated
     * or onViewCreated uses tagWithData.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        tagWithData = getTagArgument()
        sessionDir = getSessionPath()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Only volume keys are handled, and only while the view exists and the record button is
     * enabled; it returns true when consumed and null otherwise, never false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean? {
        if (view != null && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            if (recordButton.isEnabled) {
                toggleCapture()
                return true
            }
        }
        return null
    }

    /**
     * Stops an active recording when the screen leaves the foreground, then clears the orientation
     * lock and keep-screen-on flag that toggleCapture set.
     */
    override fun onPause() {
        super.onPause()
        captureControl?.let {
            if (it.recording) {
                it.stopCapture()
            }
        }
        requireActivity().unlockScreenOrientation()
        requireActivity().clearKeepScreenOn()
    }

    override fun onResume() {
        super.onResume()
        requireActivity().applyDarkEdgeSystemUi()
    }

    /**
     * The button's recording and idle texts are set before super.onViewCreated runs.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ScreenLog.onScreenEvent("tag", mapOf("type" to "fyuse"))
        recordButton.recordingText = R.string.fyu_stop_recording
        recordButton.idleText = R.string.fyu_start_fyuse_capture
        super.onViewCreated(view, savedInstanceState)
        ScreenTag.record("TagFyuse")
        captureCount = 0

        // Clicks and volume keys share toggleCapture, so both go through the same mutex.
        recordButton.setOnProtectedSingleClickListener {
            toggleCapture()
        }

        statusText.showWithText(titleRes)
        // Replaces the argument copy once, so every later copy of tagWithData, including the one
        // sent on, carries this type and captureSource.
        this.tagWithData = tagWithData.copy(
            tag = tagWithData.tag.copy(
                type = 3,
                captureSource = getTagName()
            )
        )

        getToolbar().toBackNavigationIcon()
        getToolbar().tintNavigationIcon(R.attr.colorOnImmersiveBackground)

        getToolbar().setNavigationOnClickListener {
            findNavController().navigateUp()
        }

        // Side insets pad the root, while the toolbar, status text and record button take top or
        // bottom margins.
        binding.root.doOnApplySystemWindowInsets(Gravity.START, Gravity.END)
        getToolbar().doOnApplyMarginSystemWindowInsets(Gravity.TOP)
        statusText.doOnApplyMarginSystemWindowInsets(Gravity.TOP)
        recordButton.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)
    }

    /**
     * tryLock drops a press while another toggle holds the mutex, and finally releases it even if
     * a capture call throws. The file name uses whole seconds, so at 1700000000123 ms it is
     * "fy-1700000000.jpg", and two starts within one second share a name. The stop branch moves
     * the button to PROCESSING until a capture event arrives.
     */
    private fun toggleCapture() {
        val mutex = captureMutex()
        if (mutex.tryLock()) {
            try {
                if (captureControl!!.recording) {
                    captureControl!!.stopCapture()
                    recordButton.state = ProtectedRecordingButton.State.PROCESSING
                } else {
                    val captureFile = File(sessionDir, "fy-${System.currentTimeMillis() / 1000}.jpg")
                    captureControl!!.startCapture(captureFile)
                    controlBar.gone()
                    recordButton.state = ProtectedRecordingButton.State.RECORDING
                    requireActivity().keepScreenOn()
                    // onPause or a return to idle undoes this lock.
                    requireActivity().lockScreenOrientation()
                }
            } finally {
                mutex.unlock()
            }
        }
    }

    /**
     * The work runs on Main only when the view exists; statuses other than these three are
     * ignored, and a null recorded location becomes an empty string.
     */
    private fun onRecordingEvent(event: CaptureEvent) = launchIfViewCreated(Dispatchers.Main) {
        when (event.captureStatus) {
            CaptureEvent.CaptureStatus.CAPTURE_STOPPED -> showProcessingState()
            CaptureEvent.CaptureStatus.CAPTURE_COMPLETED -> applyRecordedFile(event.recordedFyuseLocation.orEmpty())
            CaptureEvent.CaptureStatus.CAPTURE_FAILED -> showIdleState()
            else -> {}
        }
    }

    /**
     * Hiding the button stops further clicks while the fyuse is finalised.
     */
    private fun showProcessingState() {
        statusText.setTextResetCompound(R.string.fyu_finalizing_fyuse)
        recordButton.state = ProtectedRecordingButton.State.PROCESSING
        recordButton.gone()
    }

    /**
     * The control bar returns only when a wide-angle camera exists; the button goes back to IDLE
     * and the orientation is unlocked.
     */
    private fun showIdleState() {
        if (hasWideAngleCamera()) {
            controlBar.visible()
        }
        statusText.showWithText(titleRes)
        recordButton.state = ProtectedRecordingButton.State.IDLE
        recordButton.visible()
        requireActivity().unlockScreenOrientation()
    }

    /**
     * The holder's callback receives the File before the tag changes. The tag stores only
     * file.name, since the next screen gets the directory as "sessionPath"; mediaFile is cleared
     * and modified is set on the new copy.
     */
    private suspend fun applyRecordedFile(recordedFyuseLocation: String) {
        val file = File(recordedFyuseLocation)
        FileCallbackHolder.callback?.invoke(file)
        tagWithData = tagWithData.copy(
            tag = tagWithData.tag.copy(file = file.name, mediaFile = null)
        ).apply { modified = true }
        navigateToNext(tagWithData)
    }

    /**
     * Open so subclasses can choose the destination; the bundle keys match those read by
     * getTagArgument and getSessionPath.
     */
    open fun navigateToNext(tagWithData: TagWithData) {
        findNavController().navigateSafely(
            R.id.action_capture_fyuse_fragment_to_next_fragment,
            bundleOf("tag" to tagWithData, "sessionPath" to sessionDir.absolutePath)
        )
    }

    /**
     * Events are dropped when there is no view or the view lifecycle is below STARTED; only the
     * CaptureEvent subtype is forwarded.
     */
    override val recordingEventListener: ((CameraRecordingEvent) -> Unit)? = { event ->
        if (view != null && viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            if (event is CameraRecordingEvent.CaptureEvent) {
                onRecordingEvent(event.event)
            }
        }
    }

    /**
     * TAG is the value getTagName returns for captureSource.
     */
    companion object {
        const val TAG = "CAPTURE_TAG_FYUSE"
    }
}
