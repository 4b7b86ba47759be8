/*
 * Shows the camera preview for one still photo of the car-mode capture playlist, with a guide
 * image laid over the preview whose opacity and tint a seek bar controls. The tag being shot comes
 * from the activity-scoped CarModeFlowViewModel: its tagOverride if set, otherwise the tag at
 * currentIndex. bindStaticPhoto applies that tag to the guide, title, skip button, record button
 * and mode menu. The record button, or a volume key when enabled, runs takePhoto, which writes a
 * JPEG into the session directory, records it on the session and moves to a preview screen.
 * Skipping advances currentIndex, and picking manual or turntable mode in the mode dialog leaves
 * for 360 capture.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.Manifest
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RestrictTo
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.controls.PictureCaptureControl
import com.beltevik.sdk.camerax.usecase.PictureUseCase
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.analytics.CarModeEvents
import com.beltevik.sdk.ext.carmodeflow.damagetags.configFreestyle
import com.beltevik.sdk.ext.carmodeflow.damagetags.addGuideItem
import com.beltevik.sdk.ext.carmodeflow.damagetags.addInfoItem
import com.beltevik.sdk.ext.carmodeflow.damagetags.handleExit
import com.beltevik.sdk.ext.carmodeflow.damagetags.listenForNewSessionDialog
import com.beltevik.sdk.ext.carmodeflow.damagetags.showGuide
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeFragmentCaptureStaticImageBinding
import com.beltevik.sdk.ext.carmodeflow.internal.model.DriverSide
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.bindToolbarGuide
import com.beltevik.sdk.ext.carmodeflow.model.CameraMode
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.sessionshare.tags.guideDrawable
import com.beltevik.sdk.ext.sessionshare.tags.isFlippableGuide
import com.beltevik.sdk.ext.sessionshare.tags.isNotSkipable
import com.beltevik.sdk.ext.sessionshare.tags.tagName
import com.beltevik.sdk.ext.sessionshare.tags.readDescription
import com.beltevik.sdk.ext.sessionshare.tags.readGuideUrl
import com.beltevik.sdk.ext.sessionshare.tags.readTitle
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeBottomButtonsBinding
import com.beltevik.sdk.ext.taggingcapture.internal.util.KeyDownListener
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateRequiringKey
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.taggingcapture.internal.widget.ProtectedRecordingButton
import com.beltevik.sdk.ext.taggingcapture.ui.BaseCameraFragment
import com.beltevik.sdk.ext.taggingcapture.views.CameraViews
import com.beltevik.sdk.ext.taggingviewer.widget.internal.utils.loadImage
import com.beltevik.sdk.ext.ui.POST_ANIMATION_SETTLE_DELAY
import com.beltevik.sdk.ext.ui.animateFlash
import com.beltevik.sdk.ext.ui.applyConstraintSet
import com.beltevik.sdk.ext.ui.setOnGlobalProtectedSingleClickListener
import com.beltevik.sdk.ext.ui.toCloseNavigationIcon
import com.beltevik.sdk.ext.ui.tintNavigationIcon
import com.beltevik.sdk.ext.utils.ScreenLog
import com.beltevik.sdk.ext.utils.applyFullscreenFlags
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.lockScreenOrientation
import com.beltevik.sdk.ext.utils.postOnAnimationDelayed
import com.beltevik.sdk.ext.utils.shortAnimation
import com.beltevik.sdk.ext.utils.showWithText
import com.beltevik.sdk.ext.utils.visible

import kotlinx.coroutines.delay

import java.io.File
import kotlin.math.abs

import proguard.KeepName

/**
 * Acts as its own CameraViews, so the base camera fragment reaches this layout's widgets through
 * the overridden view properties below. It also receives key events through KeyDownListener.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
internal class CaptureStaticImageFragment :
    BaseCameraFragment<PictureUseCase>(R.layout.carmode_fragment_capture_static_image), CameraViews, KeyDownListener {

    /**
     * Assigned only in initCaptureControl, so takePhoto works only after the base class has run
     * that hook.
     */
    private lateinit var captureControl: PictureCaptureControl

    override fun initCaptureControl() {
        super.initCaptureControl()
        // The cast throws ClassCastException if the base control is not a PictureCaptureControl,
        // which would stop the screen from starting.
        captureControl = cameraControl() as PictureCaptureControl
    }

    /**
     * Scoped to the activity, so the playlist position, mode and session are shared with the other
     * screens of the flow. The factory reads the activity's intent.
     */
    private val captureViewModel by activityViewModels<CarModeFlowViewModel> {
        SessionViewModelFactory(this@CaptureStaticImageFragment, requireActivity().intent)
    }
    /**
     * Its factory takes captureViewModel, so first access to this property also creates the
     * capture view model.
     */
    private val guideViewModel by activityViewModels<ProcessViewModel> {
        ProcessViewModelFactory(this@CaptureStaticImageFragment, captureViewModel)
    }

    private val binding by viewBinding(CarmodeFragmentCaptureStaticImageBinding::bind)

    override fun getPreferredCameras(): Array<String> {
        return captureViewModel.preferredCameras
    }

    /**
     * Only still pictures are taken here, so the base class does no video recording.
     */
    override fun isRecordingEnabled(): Boolean = false

    override fun getRequiredPermissions(): Array<String> =
        if (captureViewModel.requiresCameraPermission()) super.getRequiredPermissions()
        else arrayOf(Manifest.permission.CAMERA)

    override val statusText get() = binding.carModeMessage.carModeMessage

    override fun getCaptureView(): CameraViews = this@CaptureStaticImageFragment

    override fun getUseCase() = PictureUseCase
    override val controlBar get() = binding.carModeWideAngleToggleContainer.carModeWideAngleToggleContainer

    override val previewView get() = binding.carModePreviewContainer.carModePreviewCameraX

    override val seekBar: SeekBar get() = binding.carModeWideAngleToggleContainer.carModeWideAngleToggle
    override val recordButton: ProtectedRecordingButton get() = bottomButtonsBinding.carModeRecord

    override val overlayView: View get() {
        return binding.carModeWideAngleToggleContainer.carModeWideAngleTogglePlus
    }

    override val bottomBar: ViewGroup get() = binding.carModePreviewContainer.carModePreviewContainer

    override val progress get() = binding.carModeProgress.carModeProgress
    override val topBar: View get() {
        return binding.carModeWideAngleToggleContainer.carModeWideAngleToggleMinus
    }

    /**
     * Uses the same photoResolution that getImageResolution returns and that sets the guide's
     * aspect ratio, so the guide frames what is actually saved.
     */
    override fun applyTargetResolution() {
        cameraControl().captureResolution = captureViewModel.photoResolution
    }

    fun isZoomSupported(): Boolean {
        return captureViewModel.isOverheatWarnings
    }

    /**
     * Returns true only when a volume key triggered a capture, and null in every other case. This
     * covers a missing view, volume capture being disabled, another key, or a disabled record
     * button, so the event is left to other handlers.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean? {
        if (view != null) {
            if (captureViewModel.isVolumeButtonCapture) {
                if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                    // capture photo
                    if (recordButton.isEnabled) {
                        takePhoto()
                        return true
                    }
                }
            }
        }

        return null
    }

    override fun onResume() {
        super.onResume()
        // Fullscreen experience
        requireActivity().applyFullscreenFlags()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The screen orientation is locked only for a restored session.
        if (captureViewModel.isSessionRestored) {
            requireActivity().lockScreenOrientation(0)
        }
        // Fullscreen experience
        requireActivity().applyFullscreenFlags()
        // Idle and recording texts are the same because this button only ever takes a photo.
        recordButton.idleText = R.string.fyu_capture_photo
        recordButton.recordingText = R.string.fyu_capture_photo

        val ctx = view.context
        val tintColor = ctx.getThemeColor(R.attr.colorOnImmersiveBackground)
        recordButton.smallBackgroundTintList = ColorStateList.valueOf(tintColor)

        // The record button's texts and tint are set before the base class sets up its views.
        super.onViewCreated(view, savedInstanceState)

        // initialize the selection state to the next index when none is selected
        if (captureViewModel.currentIndex == -1) {
            // -1 marks "no photo selected"; it is set that way after leaving for 360 capture, so
            // coming back starts at the next index from the view model.
            captureViewModel.currentIndex = captureViewModel.getNextIndex()
        }

        // if override is specified, pick it as first, otherwise get the one from currentIndex
        val staticPhoto = captureViewModel.tagOverride
            ?: captureViewModel.getTagAt(captureViewModel.currentIndex)
        // Without a tag the method returns early, so the toolbar, back handling and mode-result
        // listener below are never set up for this view.
        if (staticPhoto == null) {
            DLog.error(TAG, "Invalid state. StaticPhoto cannot be null: ${captureViewModel.currentIndex}")
            return
        }
        bindStaticPhoto()
        if (isGuideVisible() && (staticPhoto.guideDrawable != -1 || staticPhoto.readGuideUrl != null)) {
            // The progress is set to the midpoint before the listener is attached, so this reset
            // does not overwrite the cached limit. The guide also starts fully transparent.
            guideSeekBar.progress = PROGRESS_MAX
            guideImage.alpha = 0f
            guideSeekBar.postOnAnimationDelayed(100L) {
                if (getView() != null) {
                    guideSeekBar.setOnSeekBarChangeListener(progressListener)

                    // Animates from the midpoint to the cached limit over 750 ms, and each step
                    // goes through progressListener. For example, with a cached limit of 40 the
                    // guide fades from alpha 0 up to 0.6 in black tint.
                    val animation = ValueAnimator.ofInt(
                        PROGRESS_MAX,
                        CarModeFlowViewModel.getCacheLimit()
                    )
                    animation.duration = 750
                    animation.addUpdateListener { animator: ValueAnimator ->
                        if (getView() != null) {
                            guideSeekBar.progress = animator.animatedValue as Int
                        }
                    }
                    animation.start()
                }
            }
        }

        val currentMode = captureViewModel.currentMode
        // In freestyle mode the guide is opened automatically, but only while the session has not
        // been saved yet.
        if ((currentMode == CameraMode.FreestyleMode) && (!captureViewModel.isSessionSaved)) {
            showGuide(
                captureViewModel,
                showAlways = true,
                overrideMode = CameraMode.FreestyleMode
            )
        }

        val toolbar = toolbar
        toolbar.toCloseNavigationIcon()
        toolbar.tintNavigationIcon(R.attr.colorOnImmersiveBackground)
        // The toolbar's close icon and the system back button below both end in handleExit.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // match the guide's aspect ratio to the resolution of the photo that will be captured
        binding.root.applyConstraintSet {
            it.setDimensionRatio(
                binding.carModeGuide.id,
                captureViewModel.photoResolution.aspect.constraintAspect
            )
        }

        // add information
        val description = staticPhoto.readDescription
        // Photos without a description get a guide item whose availability depends on the guide
        // flag and static-shot requirement. Photos with a description show it as an info item
        // instead.
        if (description.isNullOrEmpty()) {
            toolbar.addGuideItem(captureViewModel.isFyuseGuideEnabled && captureViewModel.requiresStaticShot) {
                showGuide(
                    captureViewModel,
                    showAlways = true
                )
            }
        } else {
            toolbar.addInfoItem(this.lifecycle, description)
        }

        // Register for back
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                // The callback is registered with viewLifecycleOwner, so it is removed when this
                // view is destroyed.
                override fun handleOnBackPressed() = onBackPressed()
            }
        )

        listenForNewSessionDialog(
            captureViewModel,
            guideViewModel
        )

        // the selected capture mode comes back as a fragment result; manual and turntable modes leave this screen
        setFragmentResultListener(RESULT_KEY) { _, bundle ->
            launchIfViewCreated {
                // short pause before restoring the fullscreen flags
                delay(50L)
                requireActivity().applyFullscreenFlags()

                // Int.MIN_VALUE is the marker for "no index in the bundle", turned into null here.
                val selectedIndex = bundle.getInt(RESULT_KEY_INDEX, Int.MIN_VALUE).takeIf {
                    it != Int.MIN_VALUE
                }

                // A missing index or a null entry in allowedModes falls back to ManualMode, and in
                // that case no preference is written.
                val nextMode = (if (selectedIndex != null) {
                    captureViewModel.allowedModes[selectedIndex]?.also { camMode ->
                        PreferenceManager
                            .getDefaultSharedPreferences(FyuseSDK.getContext())
                            .edit()
                            .putString("KEY_LAST_SELECTED_MODE", camMode.key)
                            .apply()
                    }
                } else null) ?: CameraMode.ManualMode

                captureViewModel.currentMode = nextMode
                // Any other mode keeps the user on this screen with the same index.
                if (nextMode == CameraMode.ManualMode || nextMode == CameraMode.TurntableMode) {
                    captureViewModel.currentIndex = -1
                    findNavController().navigateSafely(
                        CaptureStaticPhotoFragmentDirections.navigateToCapture360()
                    )
                }
            }
        }

        // Binds the guide entry of the toolbar to the view model after the guide and info items
        // above have been added.
        captureViewModel.bindToolbarGuide(toolbar)
    }

    override fun getImageResolution(): ImageResolution = captureViewModel.photoResolution

    /**
     * A new binding is created from the root view on every access. It reads the merged
     * bottom-button views inside this fragment's layout.
     */
    private val bottomButtonsBinding: FyuTaggingMergeBottomButtonsBinding
        get() = FyuTaggingMergeBottomButtonsBinding.bind(binding.root)

    private val skipButton: Button
        get() = bottomButtonsBinding.carModeButtonEndElevated

    private val guideImage: ImageView
        get() = binding.carModeGuide

    private val guideSeekBar: SeekBar
        get() = binding.carModeGuideControl

    private val guideContainer: FrameLayout
        get() = binding.carModeGuideControlContainer

    val toolbar: Toolbar
        get() = binding.carModeToolbar.carModeToolbar

    private fun setupRecordButton() {
        // The tap listener is set again on every bind. It runs the same capture as the volume
        // keys.
        recordButton.setOnGlobalProtectedSingleClickListener {
            takePhoto()
        }
    }

    /**
     * Re-reads the current tag and applies it to the whole screen. It runs on first display, after
     * a skip, and after a failed capture when more photos remain. If there is no tag, it logs the
     * error and leaves for the full flow.
     */
    private fun bindStaticPhoto() {
        val tag = captureViewModel.tagOverride
            ?: captureViewModel.getTagAt(captureViewModel.currentIndex)
        if (tag != null) {
            updateGuide(tag)
            ScreenLog.onScreenEvent("cap_static", mapOf("value" to tag.tagName))
            updateSkipButton(tag)
            setupRecordButton()
            // The menu is reconfigured on each bind because its visibility depends on
            // currentIndex, which changes as photos are skipped.
            setupCarModeMenu()
        } else {
            DLog.error(TAG, "The staticPhoto should not be out of bounds, in the takeSnapShot case")
            findNavController().navigateSafely(CaptureStaticPhotoFragmentDirections.navigateToFullFlow())
        }
    }

    /**
     * Configure car mode menu using the directions and the handled mode whenever current slot is
     * the first one (or does not exist) and there are multiple modes
     */
    private fun setupCarModeMenu() {
        if (shouldShowCarModeMenu()) {
            binding.carModeButtonMenu.carModeButtonMenu.apply {
                setOnClickListener {
                    // create and initialize the available actions and open the menu so the user can select the next mode
                    val allowedModeNames = captureViewModel.allowedModeNames
                    val currentMode = captureViewModel.currentModeName
                    // RESULT_KEY is passed to the dialog so its choice comes back through the
                    // fragment result listener registered in onViewCreated.
                    val directions = CarModeFlowDirections.actionToSelectionDialog(
                        RESULT_KEY, allowedModeNames, currentMode
                    )
                    findNavController().navigateRequiringKey(directions)
                }
            }
            binding.carModeButtonMenu.carModeButtonMenu.visible()
        } else {
            binding.carModeButtonMenu.carModeButtonMenu.gone()
        }
    }

    private fun updateGuide(staticPhoto: TagWithData) {
        val guideUrl = staticPhoto.readGuideUrl
        // A guideDrawable of -1 means the tag has no bundled drawable. The bundled drawable wins
        // over the URL when both exist.
        if (((staticPhoto.guideDrawable != -1) || (staticPhoto.readGuideUrl != null)) && isGuideVisible()) {
            // bind the image
            if (staticPhoto.guideDrawable != -1) {
                guideImage.setImageResource(staticPhoto.guideDrawable)
            } else {
                guideImage.loadImage(guideUrl)
            }

            guideContainer.visible()
            guideImage.visible()

            // A scaleX of -1 mirrors the guide horizontally. This happens only for flippable
            // guides on right-hand-drive cars.
            guideImage.scaleX = if (
                staticPhoto.isFlippableGuide() && captureViewModel.driverSide == DriverSide.RIGHT_HAND_DRIVE
            ) {
                -1f
            } else {
                1f
            }
        } else {
            // reset the guide
            guideImage.setImageDrawable(null)
            guideContainer.gone()
            guideImage.gone()
        }
        // The tag title is shown in the status text whether or not a guide is displayed.
        statusText.showWithText(staticPhoto.readTitle)
    }

    private fun updateSkipButton(staticPhoto: TagWithData) {
        // Skipping is hidden when a single photo is requested through tagOverride or when the tag
        // is marked not skippable.
        val isNextRequired = captureViewModel.tagOverride != null || staticPhoto.isNotSkipable()
        if (isNextRequired) {
            skipButton.gone()
        } else {
            val skipAction = View.OnClickListener { advanceToNextPhoto() }
            // Re-enables the button, because takePhoto disables it and this method runs again
            // after a failed or out-of-memory capture.
            skipButton.isEnabled = true
            skipButton.showWithText(R.string.fyu_skip)
            skipButton.setOnGlobalProtectedSingleClickListener(skipAction)
        }
    }

    /**
     * The menu shows only when there is no override, at least two allowed modes exist, a static
     * shot is required, and currentIndex is 0 or less. For example, with three modes at index 1
     * the menu is hidden.
     */
    private fun shouldShowCarModeMenu(): Boolean = !(
        (captureViewModel.tagOverride != null) ||
            (captureViewModel.allowedModes.size < 2) ||
            (captureViewModel.requiresStaticShot == false) ||
            (captureViewModel.currentIndex > 0)
        )

    /** The photo's guide image is laid over the camera preview on this screen. */
    private fun isGuideVisible(): Boolean = true

    /** A photo of the playlist follows the current one. */
    private fun hasNextPhoto(): Boolean = captureViewModel.getNextIndex() != -1

    private fun onBackPressed() {
        handleExit(captureViewModel)
    }

    /**
     * Shows progress and blocks repeated captures until the success or failure callback resets the
     * controls.
     */
    private fun takePhoto() {
        // disable capture button and skip
        recordButton.state = ProtectedRecordingButton.State.PROCESSING
        skipButton.isEnabled = false
        progress.visibility = View.VISIBLE

        val staticPhoto = captureViewModel.tagOverride
            ?: captureViewModel.getTagAt(captureViewModel.currentIndex)
        if (staticPhoto == null) {
            DLog.error(TAG, "The staticPhoto should not be out of bounds, in the takeSnapShot case")
            findNavController().navigateSafely(CaptureStaticPhotoFragmentDirections.navigateToFullFlow())
            return
        }

        // The start time is used later so the total wait covers the flash animation plus the
        // settle delay, not the animation plus the save time.
        val time = System.currentTimeMillis()
        val animationTime = resources.shortAnimation()
        binding.carModePreviewContainer.carModePreviewContainer.animateFlash(animationTime)

        // static image files are named with the "sp_" prefix and a timestamp instead of the tag index
        val session = captureViewModel.session
        // The milliseconds value is read again here, so it can differ slightly from time.
        val staticImageFile = File(session.directory, "sp_${System.currentTimeMillis()}.jpg")

        captureControl.takePicture(
            target = staticImageFile,
            success = { resultFile ->
                launchIfViewCreated {
                    // hide the progress
                    progress.visibility = View.GONE
                    try {
                        // An OutOfMemoryError while updating the session leaves the user on this
                        // screen with capture and skip available again. No navigation happens in
                        // that case.
                        session.updateStaticImage(staticPhoto, resultFile.name)
                    } catch (error: OutOfMemoryError) {
                        DLog.error(TAG, "An out of memory error occurred while taking and saving the picture")
                        recordButton.state = ProtectedRecordingButton.State.IDLE
                        updateSkipButton(staticPhoto)
                        return@launchIfViewCreated
                    }

                    // mark the freestyle config of the session as done
                    if ((captureViewModel.requiresStaticShot) && (session.configFreestyle != true)) {
                        session.configFreestyle = true
                    }

                    // Waits only for whatever remains. For example, if animation plus settle delay
                    // totals 400 ms and saving took 150 ms, it waits 250 ms; if saving took
                    // longer, it does not wait.
                    val waitTime = (animationTime + POST_ANIMATION_SETTLE_DELAY) - (System.currentTimeMillis() - time)
                    if (waitTime > 0) {
                        delay(waitTime)
                    }
                    CarModeEvents.reportSessionCap(captureViewModel.session, staticPhoto.tagName)

                    // A single overridden photo goes to the multi-photo preview route, and a
                    // playlist photo goes to the single-photo preview.
                    val navigateAction = if ((captureViewModel.tagOverride != null)) {
                        CaptureStaticPhotoFragmentDirections.navigateToPreviewStaticPhotos()
                    } else {
                        CaptureStaticPhotoFragmentDirections.navigateToPreviewStaticPhoto()
                    }
                    findNavController().navigateSafely(navigateAction)
                }
            },
            failure = {
                launchIfViewCreated {
                    // Restores the controls first, so the user can retry on this screen or skip.
                    recordButton.state = ProtectedRecordingButton.State.IDLE
                    progress.visibility = View.GONE
                    updateSkipButton(staticPhoto)

                    // leave when there is no next photo, otherwise bind the current one again
                    if (!hasNextPhoto()) {
                        findNavController().navigateSafely(CaptureStaticPhotoFragmentDirections.navigateToFullFlow())
                    } else {
                        bindStaticPhoto()
                    }
                }
            }
        )
    }

    private fun advanceToNextPhoto() {
        // skip the current photo: jump to the next one and bind it
        val nextIndex = captureViewModel.getNextIndex()
        // getNextIndex returns -1 when nothing follows, the same value hasNextPhoto checks.
        if (nextIndex != -1) {
            captureViewModel.currentIndex = nextIndex
            bindStaticPhoto()
        } else {
            // no other photo left to skip to
            findNavController().navigateSafely(CaptureStaticPhotoFragmentDirections.navigateToFullFlow())
        }
    }

    /**
     * Stores every progress change as the shared cache limit, so the chosen guide strength carries
     * over to the next photo's animation.
     */
    private val progressListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            CarModeFlowViewModel.setCacheLimit(progress)
            // Values above the midpoint tint the guide white, and the midpoint and below tint it
            // black.
            if (progress > PROGRESS_MAX) {
                guideImage.imageTintList = ColorStateList.valueOf(Color.WHITE)
            } else {
                guideImage.imageTintList = ColorStateList.valueOf(Color.BLACK)
            }
            // The guide is invisible at the midpoint and grows more opaque toward either end. For
            // example, progress 100 gives alpha 0, progress 150 gives 0.5, and progress 0 gives 1.
            val alpha = abs(progress - 100) / 100f
            guideImage.alpha = alpha
        }
        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    }

    companion object {
        /**
         * The midpoint of the guide seek bar, where the guide is fully transparent and the tint
         * switches between black and white.
         */
        private const val PROGRESS_MAX = 100

        /**
         * The request key shared with the mode-selection dialog; the chosen index comes back under
         * RESULT_KEY_INDEX.
         */
        private const val RESULT_KEY = "selectCaptureModeStaticFragment"
        private const val RESULT_KEY_INDEX = "result"

        /**
         * Log tag used for the error logs in this screen.
         */
        val TAG = CaptureStaticImageFragment::class.java.simpleName
    }
}
