/*
 * Records a short video for a tag inside a session folder, then sends the updated tag on to the
 * next screen. The tag and session path come from the fragment arguments and are read in
 * onCreateView. The record button or a volume key toggles between startRecording and
 * stopRecording. startRecording writes a timestamped mp4 into the session folder and runs an
 * on-screen countdown that stops the capture itself when it ends. The camera then reports through
 * recordingEventListener: on completion the tag is pointed at the new file and the screen
 * navigates on; on failure the idle views come back.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.Manifest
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
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.controls.RecordingCaptureControl
import com.beltevik.sdk.camerax.display.CameraXPreviewView
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.model.CaptureEvent
import com.beltevik.sdk.camerax.usecase.VideoUseCase
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.taggingcapture.tags.ScreenTag
import com.beltevik.sdk.ext.taggingcapture.views.CameraViews
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingFragmentCaptureVideoTagBinding
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeVideoRecordingInterfaceBinding
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeBottomButtonsBinding
import com.beltevik.sdk.ext.taggingcapture.internal.util.KeyDownListener
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.taggingcapture.internal.widget.ProtectedRecordingButton
import com.beltevik.sdk.ext.ui.applyDarkEdgeSystemUi
import com.beltevik.sdk.ext.ui.doOnApplyMarginSystemWindowInsets
import com.beltevik.sdk.ext.ui.doOnApplySystemWindowInsets
import com.beltevik.sdk.ext.ui.setOnProtectedSingleClickListener
import com.beltevik.sdk.ext.ui.tintNavigationIcon
import com.beltevik.sdk.ext.ui.toBackNavigationIcon
import com.beltevik.sdk.ext.utils.ScreenLog
import com.beltevik.sdk.ext.utils.asFileOrNull
import com.beltevik.sdk.ext.utils.clearKeepScreenOn
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.keepScreenOn
import com.beltevik.sdk.ext.utils.lockScreenOrientation
import com.beltevik.sdk.ext.utils.showWithText
import com.beltevik.sdk.ext.utils.unlockScreenOrientation
import com.beltevik.sdk.ext.utils.visible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import proguard.KeepName
import java.io.File
import java.util.Locale

/**
 * Camera screen that records a video for a tag and hands the recorded file on to the next screen.
 *
 * @see BaseCameraFragment
 */
@KeepName
open class CaptureVideoTagFragment :
    BaseCameraFragment<VideoUseCase>(R.layout.fyu_tagging_fragment_capture_video_tag),
    CameraViews,
    KeyDownListener {

    /**
     * Layout binding supplied by the viewBinding delegate; it is only usable while the fragment
     * has a view.
     */
    private val binding: FyuTaggingFragmentCaptureVideoTagBinding by viewBinding(
        FyuTaggingFragmentCaptureVideoTagBinding::bind
    )

    private val recordIcon get() = recordingBinding.carModeVideoRecordIcon

    private val recordText get() = recordingBinding.carModeVideoRecordText

    /**
     * Each access binds a fresh binding object over the same root view, so the child views are
     * looked up again on every call.
     */
    private val bottomBarBinding
        get() = FyuTaggingMergeBottomButtonsBinding.bind(binding.root)

    private val recordingBinding
        get() = FyuTaggingIncludeVideoRecordingInterfaceBinding.bind(binding.root)

    protected val protectedToolbar: Toolbar get() = binding.carModeToolbar.carModeToolbar

    private var recordingControl: RecordingCaptureControl? = null

    private var recordingJob: Job? = null

    /**
     * Set from the "tag" argument in onCreateView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tagData: TagWithData

    /**
     * Folder that receives each recorded mp4; it comes from the "sessionPath" argument and is
     * passed on unchanged when navigating.
     */
    private lateinit var sessionFile: File

    /**
     * Wall-clock time in milliseconds when capture started, used by the countdown; it goes back to
     * zero whenever recording stops or the views reset.
     */
    private var recordingStartTime = 0L

    /**
     * A listener to get events related to video capture. [CaptureEvent.captureStatus] tells whether
     * the recording completed or failed.
     */
    override val recordingEventListener: ((CameraRecordingEvent) -> Unit)? = { event ->
        if (event is CameraRecordingEvent.CaptureEvent) {
            // Runs on the main dispatcher because both outcomes touch views or navigate.
            launchSafely(Dispatchers.Main) {
                val data = event.event
                when (data.captureStatus) {
                    /* capture completes; point the tag to the recorded file */
                    CaptureEvent.CaptureStatus.CAPTURE_COMPLETED -> {
                        // Only the last path component of the recorded location is stored in the
                        // tag, and url is cleared to null.
                        tagData = tagData.copy(tag = tagData.tag.copy(
                            file = File(data.recordedFyuseLocation.orEmpty()).name,
                            url = null
                        ))
                        tagData.modified = true
                        navigateToNextFragment(tagData)
                    }
                    CaptureEvent.CaptureStatus.CAPTURE_FAILED -> {
                        resetRecordingViews()
                        // The control bar is shown again only when a wide-angle option exists.
                        if (isWideAngleAvailable()) controlBar.visible()
                    }
                    else -> {
                        /* ignore */
                    }
                }
            }
        }
    }

    fun getTagName(): String {
        return VIDEO_TAG_MODE
    }

    override fun createUseCase(): VideoUseCase {
        return VideoUseCase
    }

    override fun getCaptureFragment(): CameraViews {
        return this@CaptureVideoTagFragment
    }

    /**
     * In video mode the base control is cast to RecordingCaptureControl; if it were any other
     * type, the cast would throw ClassCastException.
     */
    override fun restoreCaptureControl() {
        super.restoreCaptureControl()
        if (!isInPhotoMode) {
            recordingControl = controlBarControl as RecordingCaptureControl
        }
    }

    override fun applyTargetResolution() {
        // The !! throws if the base has not yet created its capture control.
        controlBarControl!!.captureResolution = ImageResolution.TARGET_1920x1080
    }

    /**
     * Returning false limits this screen to video capture.
     */
    override fun isPhotoModeAllowed(): Boolean {
        return false
    }

    override fun getRequiredPermissions(): Array<String> {
        return arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
        )
    }

    override val previewView: CameraXPreviewView get() = binding.carModePreviewContainer.carModePreviewCameraX

    /**
     * topBar and overlayView map onto the minus and plus ends of the wide-angle toggle, so these
     * views do double duty for the base camera fragment.
     */
    override val topBar: View get() = binding.carModeWideAngleToggleContainer.carModeWideAngleToggleMinus

    override val bottomBar: ViewGroup get() = binding.carModePreviewContainer.carModePreviewContainer

    override val seekBar: SeekBar get() = binding.carModeWideAngleToggleContainer.carModeWideAngleToggle

    override val controlBar: ViewGroup get() = binding.carModeWideAngleToggleContainer.carModeWideAngleToggleContainer

    override val recordButton: ProtectedRecordingButton get() = bottomBarBinding.carModeRecord

    override val overlayView: View get() = binding.carModeWideAngleToggleContainer.carModeWideAngleTogglePlus

    override val progress: ProgressBar get() = binding.carModeProgress.carModeProgress

    override val statusText: TextView get() = binding.carModeMessage.carModeMessage

    /**
     * Start recording a video tag: shows a countdown. Recording can be stopped by the user
     * anytime before the timer expires. If the timer expires, the recording is stopped.
     */
    protected open fun startRecording() {
        recordingJob = launchSafely(Dispatchers.Main) {
            // Naming the file after the current millisecond gives each take in the session its own
            // file.
            val recordedFyuseLocation = File(sessionFile, "${System.currentTimeMillis()}.mp4")
            recordingControl!!.startCapture(recordedFyuseLocation)
            recordingStartTime = System.currentTimeMillis()
            protectedToolbar.gone()
            recordIcon.visible()
            recordText.visible()
            controlBar.gone()
            recordButton.state = ProtectedRecordingButton.State.RECORDING
            // Keeping the screen on and locking orientation last for the whole recording; onPause
            // undoes both.
            requireActivity().keepScreenOn()
            requireActivity().lockScreenOrientation()

            // The countdown loop runs on IO and switches to Main for each text update.
            withContext(Dispatchers.IO) {
                for (time in 0 until MAX_FRAME_COUNT) {
                    val timeElapsed =
                        MAX_COUNTDOWN_SECONDS - (System.currentTimeMillis() - recordingStartTime) / 1000
                    val message = String.format(Locale.ENGLISH, "00:%02d", timeElapsed)
                    withContext(Dispatchers.Main) {
                        recordText.text = message
                    }
                    /* Refresh the countdown text about 30 times per second */
                    delay(1000 * DEFAULT_TIMEOUT / 30)
                }
            }
            // Reached once the loop finishes, roughly after MAX_FRAME_COUNT steps of about 33 ms
            // each, so capture ends close to MAX_COUNTDOWN_SECONDS even without user input.
            stopRecording()
        }
    }

    /**
     * Stops the recording while it is in progress and hides the recording indicators.
     */
    private fun stopRecording() {
        // This does not reset the button or toolbar. The screen stays in its recording look until
        // the completion event navigates away or a failure event calls resetRecordingViews.
        recordingControl!!.stopCapture()
        recordingJob?.cancel()
        recordingStartTime = 0
        recordIcon.gone()
        recordText.gone()
    }

    /**
     * Ends the countdown and puts the screen back to idle: toolbar shown, indicators hidden.
     */
    private fun resetRecordingViews() {
        // Cancelling the countdown job keeps it from calling stopRecording after capture has
        // already ended.
        recordingJob?.cancel()
        recordingStartTime = 0
        protectedToolbar.visible()
        recordIcon.gone()
        recordText.gone()
        recordButton.state = ProtectedRecordingButton.State.IDLE
    }

    /**
     * Throws RuntimeException when the argument is absent or asFileOrNull yields null.
     */
    open val sessionPath: File
        get() = arguments?.getString("sessionPath").asFileOrNull(false)
            ?: throw RuntimeException("Required argument `sessionPath` missing")

    /**
     * Throws RuntimeException when the "tag" argument is missing or is not a TagWithData.
     */
    open val tagArgument: TagWithData
        get() = arguments?.getSerializable("tag") as? TagWithData
            ?: throw RuntimeException("Required argument `tag` missing")

    /**
     * Sends the updated tag and the same session path under the same keys this fragment reads, so
     * the next screen receives them in the same shape.
     */
    open fun navigateToNextFragment(tag: TagWithData) {
        findNavController().navigateSafely(
            R.id.action_capture_video_fragment_to_next_fragment,
            bundleOf("tag" to tag, "sessionPath" to sessionFile.absolutePath)
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The arguments are loaded before super.onCreateView, so tagData and sessionFile exist by
        // the time onViewCreated modifies the tag.
        tagData = tagArgument
        sessionFile = sessionPath
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean? {
        // Yields null when there is no view or the key is not handled here; true means the volume
        // press was consumed.
        return view?.run {
            // Volume keys act only while the record button is enabled, matching what a tap on it
            // would allow.
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                    keyCode == KeyEvent.KEYCODE_VOLUME_UP) && recordButton.isEnabled
            ) {
                // Toggles like the record button: a second press stops the recording.
                if (!recordingControl!!.recording) startRecording() else stopRecording()
                // consume the event
                true
            } else null
        }
    }

    override fun onPause() {
        super.onPause()
        // Capture is stopped only if a recording is running; the views are reset and the screen
        // locks released either way.
        recordingControl?.run {
            if (recording) stopCapture()
        }
        resetRecordingViews()
        requireActivity().unlockScreenOrientation()
        requireActivity().clearKeepScreenOn()
    }

    override fun onResume() {
        super.onResume()
        requireActivity().applyDarkEdgeSystemUi()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ScreenLog.onScreenEvent("tag", mapOf("type" to "video"))
        // These set the button labels for the recording and idle states; they are assigned before
        // the base setup runs.
        recordButton.recordingText = R.string.fyu_stop_recording
        recordButton.idleText = R.string.fyu_record_video
        super.onViewCreated(view, savedInstanceState)
        ScreenTag.record("TagVideo")
        statusText.showWithText(R.string.fyu_record_video_tag_title)

        /* Begin or cancel recording when record button is touched */
        recordButton.setOnProtectedSingleClickListener(1000L) {
            if (!recordingControl!!.recording) startRecording() else stopRecording()
        }

        // The tag is stamped with type 4 and the video capture source. This copy is the one that
        // later receives the recorded file name.
        tagData = tagData.copy(tag = tagData.tag.copy(type = 4, captureSource = VIDEO_TAG_MODE))

        /* Toolbar/appbar navigation */
        protectedToolbar.toBackNavigationIcon()
        protectedToolbar.tintNavigationIcon(R.attr.colorOnImmersiveBackground)
        protectedToolbar.setNavigationOnClickListener {
            findNavController().navigateUp()
        }

        /* Apply insets to paint the UI from edge-to-edge but leave space for controls */
        binding.root.doOnApplySystemWindowInsets(Gravity.START, Gravity.END)
        // The toolbar and status text get top margins and the record button a bottom margin, so
        // they stay clear of the system bars while the root draws edge to edge.
        protectedToolbar.doOnApplyMarginSystemWindowInsets(Gravity.TOP)
        statusText.doOnApplyMarginSystemWindowInsets(Gravity.TOP)
        recordButton.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)
    }

    companion object {

        val TAG: String = CaptureVideoTagFragment::class.java.simpleName

        const val VIDEO_TAG_MODE = "CAPTURE_TAG_VIDEO"

        /**
         * Used in the delay: 1000 * 1 / 30 gives 33 ms per countdown step because of integer
         * division.
         */
        private const val DEFAULT_TIMEOUT: Long = 1
        private const val MAX_COUNTDOWN_SECONDS = 10
        private const val MAX_RECORDING_SECONDS = 30
        /**
         * 30 steps per second over 10 seconds gives 300 loop iterations.
         */
        private const val MAX_FRAME_COUNT = 30 * MAX_COUNTDOWN_SECONDS
    }
}
