/*
 * Shows the tag's photo as a preview and lets the user start and stop an audio recording with the
 * round button or a volume key, after checking the recording permissions. onCreate reads the tag
 * and session folder from the arguments, and onViewCreated works out the audio file's name from
 * the photo. updatePermissionState then either enables the button, asks for the permissions once,
 * or sends the user to the missing-permission screen. finishRecording releases the recorder,
 * points the tag at the audio file and passes it to navigateToNext.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.Manifest
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.ActionToMissingPermissionFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingFragmentCaptureAudioTagBinding
import com.beltevik.sdk.ext.taggingcapture.internal.util.AudioFileUtils
import com.beltevik.sdk.ext.taggingcapture.internal.util.KeyDownListener
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.taggingcapture.tags.ScreenTag
import com.beltevik.sdk.ext.taggingviewer.widget.internal.PlayButton
import com.beltevik.sdk.ext.ui.toBackNavigationIcon
import com.beltevik.sdk.ext.utils.asFileOrNull
import com.beltevik.sdk.ext.utils.clearKeepScreenOn
import com.beltevik.sdk.ext.utils.showWithText
import com.beltevik.sdk.ext.utils.unlockScreenOrientation
import java.io.File
import kotlinx.coroutines.Job
import proguard.KeepName

/**
 * Records up to 10 s of audio over the tag's photo (shown as preview) into the session folder and
 * hands the tag, now pointing at the audio file, on to the next destination.
 */
@KeepName
open class CaptureAudioTagFragment : androidx.fragment.app.Fragment(R.layout.fyu_tagging_fragment_capture_audio_tag),
    KeyDownListener {

    private val binding by viewBinding(AudioTagBindingFunction)

    /**
     * Registered as a field so the registration happens before the fragment is created, which the
     * Activity Result API requires. The result goes to AudioPermissionResultCallback.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), AudioPermissionResultCallback(this))

    /**
     * Both are set in onCreate, so reading them earlier throws.
     */
    private lateinit var tagWithData: TagWithData
    private lateinit var sessionDir: File

    internal lateinit var audioFile: File
    /**
     * Null means nothing is recording. finishRecording treats null as nothing to finish.
     */
    internal var recorder: MediaRecorder? = null
    internal var recordingStartTime = 0L
    private var recordingJob: Job? = null

    /**
     * These getters go through binding, so they are valid only while the view exists.
     */
    internal val recordingProgress: PlayButton get() = binding.carModeAudioRecordingContainer.carModeAudioRecordButton
    internal val timerText: TextView get() = binding.carModeAudioRecordingContainer.carModeAudioRecordButtonCountdown
    val toolbar: Toolbar get() = binding.carModeToolbar.carModeToolbar

    /**
     * Open so subclasses can change the list. The same array is used for the system request and
     * for the missing-permission screen.
     */
    open fun getRecordingPermissions(): Array<String> =
        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing `tag` argument, or one of the wrong type, fails fragment creation.
        tagWithData = arguments?.getSerializable("tag") as? TagWithData
            ?: throw RuntimeException("Required argument `tag` missing")
        sessionDir = arguments?.getString("sessionPath").asFileOrNull(false)
            ?: throw RuntimeException("Required argument `sessionPath` missing")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ScreenTag.record("TagAudio")
        // The tag's file is a name relative to sessionDir; it is null when the tag has no file.
        val photo = tagWithData.tag.file?.let { File(sessionDir, it) }
        // The audio name comes from the photo's name, or from a null photo when the tag has none.
        audioFile = File(sessionDir, AudioFileUtils.buildAudioFileName(photo))
        // The preview is decoded only when the photo is actually on disk.
        photo?.takeIf { it.exists() }?.let {
            binding.carModeAudioRecordingContainer.carModeAudioRecordPreview.setImageBitmap(BitmapFactory.decodeFile(it.absolutePath))
        }
        binding.carModeMessage.carModeMessage.showWithText(R.string.fyu_record_audio_tag)
        toolbar.toBackNavigationIcon()
        toolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        recordingProgress.setMaxProgress(300)
        recordingProgress.setOnClickListener { toggleRecording() }
        // Runs each time the view is created, so the button state follows the current grant state.
        updatePermissionState()
    }

    /** Enables recording once the permissions are granted, else asks for them. */
    fun updatePermissionState() {
        // Later calls can come after the view is gone; this guard keeps them from touching
        // binding.
        if (view == null) return
        val granted = RecordAudioPermissionCheck(this)
        recordingProgress.isEnabled = granted
        // Missing permissions are requested through the system only once per fragment instance.
        // Any later call that still finds them missing opens the missing-permission screen instead
        // of asking again.
        if (!granted && !permissionAsked) {
            permissionAsked = true
            permissionLauncher.launch(getRecordingPermissions())
        } else if (!granted) {
            findNavController().navigateSafely(
                ActionToMissingPermissionFragmentDirections.actionToMissingPermissionFragment(getRecordingPermissions())
            )
        }
    }

    private var permissionAsked = false

    private fun toggleRecording() {
        // A running job means a recording is in progress, so the same control stops it.
        if (recordingJob?.isActive == true) {
            finishRecording()
        } else if (recordingProgress.isEnabled) {
            // Disabling the button first keeps the else branch from launching a second job.
            recordingProgress.isEnabled = false
            recordingProgress.activate()
            // The job is kept so the next toggle can tell whether a recording is running.
            recordingJob = launchIfViewCreated { recordingTimerLoop() }
        }
    }

    /** Stops the recorder and hands the tag with its audio file on. */
    fun finishRecording() {
        // Returns at once when no recorder is set, so a second call, such as from onPause after a
        // finish, does nothing. The field is cleared before stopping so re-entry cannot stop it
        // twice.
        val active = recorder ?: return
        recorder = null
        try {
            active.stop()
        } catch (e: RuntimeException) {
            // stopped before any audio was taken
        }
        // The recorder is released even when stop threw.
        active.release()
        // Cancelling the job keeps the timer loop from acting after the finish.
        recordingJob?.cancel()
        recordingProgress.stop()
        requireActivity().unlockScreenOrientation()
        requireActivity().clearKeepScreenOn()
        // Sets type 5 and stores only the audio file's name, relative to sessionDir, as mediaFile.
        // The copy is marked modified.
        tagWithData = tagWithData.copy(tag = tagWithData.tag.copy(type = 5, mediaFile = audioFile.name))
            .also { it.modified = true }
        navigateToNext(tagWithData)
    }

    /**
     * Open so subclasses can choose the destination. The bundle uses the same keys that onCreate
     * reads.
     */
    open fun navigateToNext(tagWithData: TagWithData) {
        findNavController().navigateSafely(
            R.id.action_capture_audio_fragment_to_next_fragment,
            bundleOf("tag" to tagWithData, "sessionPath" to sessionDir.absolutePath)
        )
    }

    /** Volume keys start or stop the recording while the view exists. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean? {
        // Returns true for a volume key while the view exists, and null for every other key or
        // when there is no view.
        if (view != null && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            toggleRecording()
            return true
        }
        return null
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen mid-recording finishes it, which also navigates on with the tag.
        if (recorder != null) finishRecording()
    }
}
