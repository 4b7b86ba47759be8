/*
 * Shows a camera preview for taking one photo for a tag, then hands the updated tag on to the next
 * navigation destination. onCreateView reads the tag, the audio-photo flag and the session folder
 * from the arguments, and onViewCreated stamps the tag's type and captureSource and wires the
 * record button, toolbar and insets. onCameraReady stores the picture capture control. A click on
 * the record button or a volume key then calls takePhoto, which writes a JPEG into the session
 * folder and, on success, sets the tag's file to that name before navigating. Subclasses can
 * override the argument readers, the label and the navigation step.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.controls.PictureCaptureControl
import com.beltevik.sdk.camerax.usecase.PictureUseCase
import com.beltevik.sdk.ext.sessionshare.tags.readTitle
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.taggingcapture.tags.ScreenTag
import com.beltevik.sdk.ext.taggingcapture.views.CameraViews
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingFragmentCapturePhotoTagBinding
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeBottomButtonsBinding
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
import com.beltevik.sdk.ext.utils.ScreenLog
import com.beltevik.sdk.ext.utils.asFileOrNull
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.showWithText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import proguard.KeepName

@KeepName
open class CapturePhotoTagFragment :
    BaseCameraFragment<PictureUseCase>(R.layout.fyu_tagging_fragment_capture_photo_tag),
    CameraViews,
    KeyDownListener {

    private val binding by viewBinding(FyuTaggingFragmentCapturePhotoTagBinding::bind)
    /**
     * Binds the merged bottom buttons from the root view anew on each access instead of caching
     * the binding.
     */
    private val bottomButtonsBinding get() = FyuTaggingMergeBottomButtonsBinding.bind(binding.root)

    /**
     * Replaced rather than mutated, once in onViewCreated and again after a successful capture;
     * navigateToNext is given the latest copy.
     */
    protected lateinit var tagWithData: TagWithData
    private var audioPhoto: Boolean = false
    /**
     * Folder that captured JPEGs are written into; its absolute path is also passed on to the next
     * destination.
     */
    private lateinit var sessionFile: File

    /**
     * Set only in onCameraReady, so takePhoto must not run before the camera is ready or reading
     * this lateinit field throws.
     */
    private lateinit var captureControl: PictureCaptureControl

    /**
     * Puts the button into PROCESSING and shows progress while capture runs; only the failure path
     * returns the button to IDLE, since success leaves the screen.
     */
    private fun takePhoto() {
        getCaptureView().recordButton.state = ProtectedRecordingButton.State.PROCESSING
        getCaptureView().progress.isVisible = true

        // Named by the current time in milliseconds, so a clock value of 1234 gives 1234.jpg
        // inside the session folder.
        val outputImage = File(sessionFile, "${System.currentTimeMillis()}.jpg")
        captureControl.takePicture(
                target = outputImage,
                success = {
                    launchIfViewCreated(Dispatchers.Main) {
                        getCaptureView().progress.isVisible = false
                        withContext(Dispatchers.IO) {
                            // The tag's file becomes the captured output's name, and the copy is
                            // marked modified.
                            val cropped = tagWithData.copy(
                                    tag = tagWithData.tag.copy(
                                            file = it.name
                                    )
                            ).also {
                                it.modified = true
                            }
                            tagWithData = cropped
                        }
                        // Runs on the main thread after the IO block returns, so it sees the
                        // reassigned tagWithData.
                        navigateToNext(tagWithData)
                    }
                },
                failure = {
                    launchIfViewCreated(Dispatchers.Main) {
                        getCaptureView().recordButton.state = ProtectedRecordingButton.State.IDLE
                        getCaptureView().progress.isVisible = false
                    }
                }
        )
    }

    /**
     * Every CameraViews slot is one of this fragment's own properties declared below.
     */
    override fun getCaptureView(): CameraViews = this

    override fun createUseCase() = PictureUseCase

    override fun onCameraReady() {
        super.onCameraReady()
        // The cast throws ClassCastException unless the use case also implements
        // PictureCaptureControl.
        captureControl = requireUseCase() as PictureCaptureControl
    }

    override fun isRecordingEnabled() = false

    /**
     * Each view property below reads from the binding on every access, so it is usable only while
     * the view exists.
     */
    override val controlBar get() = binding.carModeWideAngleToggleContainer.carModeWideAngleToggleContainer

    override val previewView get() = binding.carModePreviewContainer.carModePreviewCameraX

    override val bottomBar get() = binding.carModePreviewContainer.carModePreviewContainer

    override val seekBar get() = binding.carModeWideAngleToggleContainer.carModeWideAngleToggle

    override val recordButton get() = bottomButtonsBinding.carModeRecord

    override val overlayView get() = binding.carModeWideAngleToggleContainer.carModeWideAngleTogglePlus

    override val progress get() = binding.carModeProgress.carModeProgress

    override val topBar get() = binding.carModeWideAngleToggleContainer.carModeWideAngleToggleMinus

    override val statusText get() = binding.carModeMessage.carModeMessage

    override fun applyTargetResolution() {
        requireUseCase().captureResolution = ImageResolution.TARGET_2560x1440
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Arguments are read before super.onCreateView, so these fields are set by the time
        // onViewCreated and the camera callbacks use them.
        tagWithData = readTagArgument()
        audioPhoto = readAudioPhotoArgument()
        sessionFile = readSessionPathArgument()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Returns true when a volume key started a capture and null in every other case, including
     * when there is no view or the record button is disabled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean? {
        return if (view != null) {
            return when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP -> {
                    if (getCaptureView().recordButton.isEnabled) {
                        takePhoto()
                        true
                    } else {
                        null
                    }
                }
                else -> null
            }
        } else {
            null
        }
    }

    override fun onResume() {
        super.onResume()
        requireActivity().applyDarkEdgeSystemUi()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ScreenLog.onScreenEvent("tag", mapOf("type" to "photo"))
        // Idle and recording states show the same capture-photo text.
        recordButton.idleText = R.string.fyu_capture_photo
        recordButton.recordingText = R.string.fyu_capture_photo
        recordButton.smallBackgroundTintList =
            ColorStateList.valueOf(view.context.getThemeColor(R.attr.colorOnBackground))
        super.onViewCreated(view, savedInstanceState)
        // Logs the screen as AudioPhoto or TagPhoto, using the flag read in onCreateView.
        ScreenTag.record(if (audioPhoto) "AudioPhoto" else "TagPhoto")
        showTagLabel()
        recordButton.setOnProtectedSingleClickListener {
            takePhoto()
        }
        // Type 5 marks an audio photo and 1 a plain photo, and captureSource matches. This copy is
        // rebuilt on each view creation.
        tagWithData = tagWithData.copy(
            tag = tagWithData.tag.copy(
                type = if (audioPhoto) 5 else 1,
                captureSource = getTagType()
            )
        )

        toolbar.apply {
            toBackNavigationIcon()
            tintNavigationIcon(R.attr.colorOnImmersiveBackground)
            setNavigationOnClickListener {
                findNavController().navigateUp()
            }
        }

        binding.root.doOnApplySystemWindowInsets(Gravity.START, Gravity.END)
        toolbar.doOnApplyMarginSystemWindowInsets(Gravity.TOP)
        statusText.doOnApplyMarginSystemWindowInsets(Gravity.TOP)
        recordButton.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)
    }

    /**
     * Returns CAPTURE_TAG_AUDIO for an audio photo and PHOTO_TAG_TYPE otherwise; it reads
     * audioPhoto, so it is meaningful only after onCreateView.
     */
    fun getTagType(): String {
        return if (audioPhoto) "CAPTURE_TAG_AUDIO" else PHOTO_TAG_TYPE
    }

    /**
     * Throws when the arguments are missing, sessionPath is absent, or asFileOrNull yields null.
     */
    open fun readSessionPathArgument(): File {
        return arguments?.getString("sessionPath").asFileOrNull(false)
            ?: throw RuntimeException("Required argument `sessionPath` missing")
    }

    /**
     * Throws when the tag is absent or is not a TagWithData, because the as? cast turns a wrong
     * type into null.
     */
    open fun readTagArgument(): TagWithData {
        return arguments?.getSerializable("tag") as? TagWithData
            ?: throw RuntimeException("Required argument `tag` missing")
    }

    open fun readAudioPhotoArgument(): Boolean {
        // Missing arguments and a missing key both give false.
        return arguments?.getBoolean("audioPhoto") ?: false
    }

    open fun showTagLabel() {
        // Falls back to a generic photo or audio-photo label when the tag has no title.
        if (tagWithData.readTitle == null) {
            statusText.showWithText(
                if (audioPhoto) {
                    R.string.fyu_photo_audio_tag
                } else {
                    R.string.fyu_photo_tag
                }
            )
        } else {
            statusText.showWithText(tagWithData.readTitle)
        }
    }

    open fun navigateToNext(tagWithData: TagWithData) {
        // Sends the keys tag and sessionPath, the same keys readTagArgument and
        // readSessionPathArgument expect.
        findNavController().navigateSafely(
            R.id.action_capture_photo_fragment_to_next_fragment,
            bundleOf(
                "tag" to tagWithData,
                "sessionPath" to sessionFile.absolutePath
            )
        )
    }

    val toolbar: Toolbar get() = binding.carModeToolbar.carModeToolbar

    companion object {

        const val PHOTO_TAG_TYPE = "CAPTURE_TAG_PHOTO"

        /**
         * Always the simple name of CapturePhotoTagFragment, even when reached through a subclass.
         */
        private val TAG = CapturePhotoTagFragment::class.java.simpleName

        fun getFragmentTag() = TAG
    }

}
