/*
 * Shows a camera preview and takes one still photo for the tag passed in the navigation arguments,
 * then opens a preview screen with a copy of that tag pointing at the new file. The fragment
 * supplies its own views to the base camera fragment through the CameraViews overrides. It reads
 * camera choice, permissions, resolution, overheat warnings and volume-key capture from a view
 * model shared across the activity. The capture path runs from the record button or a volume key
 * into capturePhoto, then takePicture, then one of two callbacks. The success callback navigates
 * to the preview, and the failure callback navigates back to this capture destination.
 * initCaptureControl must run before any capture, because capturePhoto uses pictureCaptureControl,
 * which is only set there.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.RestrictTo
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.createViewModelLazy
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.controls.PictureCaptureControl
import com.beltevik.sdk.camerax.display.CameraXPreviewView
import com.beltevik.sdk.camerax.usecase.PictureUseCase
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeFragmentCaptureStaticImageBinding
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.bindToolbarGuide
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.views.CameraViews
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeBottomButtonsBinding
import com.beltevik.sdk.ext.taggingcapture.internal.util.KeyDownListener
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.taggingcapture.internal.widget.ProtectedRecordingButton
import com.beltevik.sdk.ext.taggingcapture.ui.BaseCameraFragment
import com.beltevik.sdk.ext.ui.POST_ANIMATION_SETTLE_DELAY
import com.beltevik.sdk.ext.ui.applyDarkEdgeSystemUi
import com.beltevik.sdk.ext.ui.animateFlash
import com.beltevik.sdk.ext.ui.doOnApplyMarginSystemWindowInsets
import com.beltevik.sdk.ext.ui.doOnApplySystemWindowInsets
import com.beltevik.sdk.ext.ui.setOnGlobalProtectedSingleClickListener
import com.beltevik.sdk.ext.ui.tintNavigationIcon
import com.beltevik.sdk.ext.ui.toCloseNavigationIcon
import com.beltevik.sdk.ext.utils.ScreenLog
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.lockScreenOrientation
import com.beltevik.sdk.ext.utils.shortAnimation
import com.beltevik.sdk.ext.utils.showWithText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import proguard.KeepName

@KeepName
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class CaptureAdditionalPhotoFragment :
    BaseCameraFragment<PictureUseCase>(R.layout.carmode_fragment_capture_static_image),
    CameraViews, KeyDownListener {
    private val binding by viewBinding(CarmodeFragmentCaptureStaticImageBinding::bind)

    private val navArgs by navArgs<CaptureAdditionalPhotoFragmentArgs>()

    /**
     * Binds the included bottom-button layout from the root view again on every access;
     * recordButton is read through it.
     */
    private val bottomButtons
        get() = FyuTaggingMergeBottomButtonsBinding.bind(binding.root)

    /**
     * Passed on unchanged to both destinations this fragment navigates to.
     */
    private val isRetakeFlagSet
        get() = navArgs.openForEdit

    /**
     * The fragment is its own CameraViews, so this just returns itself.
     */
    val cameraViews: CameraViews
        get() = this

    override val previewView: CameraXPreviewView get() = binding.carModePreviewContainer.carModePreviewCameraX

    override fun getPreferredCameras(): Array<String> = viewModel.preferredCameras

    /**
     * When the full set is not required, only the camera permission is requested; otherwise the
     * base class decides the list.
     */
    override fun getRequiredPermissions(): Array<String> =
        if (viewModel.isFullPermissionSetRequired) super.getRequiredPermissions() else arrayOf("android.permission.CAMERA")

    val toolbar: Toolbar
        get() = binding.carModeToolbar.carModeToolbar

    /**
     * Always false in this fragment.
     */
    fun isCarModeEnabled(): Boolean = false

    override val statusText: TextView get() = binding.carModeMessage.carModeMessage

    override val controlBar: ViewGroup get() = binding.carModeWideAngleToggleContainer.carModeWideAngleToggleContainer

    override val seekBar: SeekBar get() = binding.carModeWideAngleToggleContainer.carModeWideAngleToggle

    override val recordButton: ProtectedRecordingButton get() = bottomButtons.carModeRecord

    override val overlayView: View get() = binding.carModeWideAngleToggleContainer.carModeWideAngleTogglePlus

    override val bottomBar: ViewGroup get() = binding.carModePreviewContainer.carModePreviewContainer

    override val progress: ProgressBar get() = binding.carModeProgress.carModeProgress

    override val topBar: View get() = binding.carModeWideAngleToggleContainer.carModeWideAngleToggleMinus

    override fun isOverheatWarningEnabled(): Boolean = viewModel.isOverheatWarnings

    fun getPhotoResolution(): ImageResolution = viewModel.photoResolution

    override fun applyTargetResolution() {
        // Sets the capture resolution to the configured photo resolution.
        cameraControl().captureResolution = getPhotoResolution()
    }

    /**
     * Returns the PictureUseCase object itself rather than creating an instance.
     */
    override fun createUseCase(): PictureUseCase = PictureUseCase

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean? {
        // Volume keys capture only when the view exists, a tag is set, the option is on and the
        // button is enabled. Returning true consumes the key. Every other key gets null.
        if (view != null && tagWithData != null && viewModel.isVolumeButtonCapture && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && recordButton.isEnabled) {
            capturePhoto()
            return true
        }

        return null
    }

    /**
     * Set only in initCaptureControl; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pictureCaptureControl: PictureCaptureControl

    /**
     * Scoped to the activity's view model store, so this fragment sees the same instance as other
     * fragments of the activity; the factory gets this fragment and the activity intent.
     */
    private val viewModel by createViewModelLazy(
        CarModeFlowViewModel::class,
        { requireActivity().viewModelStore },
        { SessionViewModelFactory(this, requireActivity().intent) }
    )

    /**
     * Stays null unless onViewCreated finds a photo argument; onKeyDown checks it, while the
     * success callback in capturePhoto dereferences it with !!.
     */
    private var tagWithData: TagWithData? = null

    override fun initCaptureControl() {
        super.initCaptureControl()

        // Throws ClassCastException if the base class created a control of another type.
        pictureCaptureControl = cameraControl() as PictureCaptureControl
    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the dark system bars return after anything else changed them.
        requireActivity().applyDarkEdgeSystemUi()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ScreenLog.onScreenEvent("ap")

        // A restored session pins the activity to landscape before the views are set up.
        if (viewModel.isSessionRestored) {
            requireActivity().lockScreenOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            )
        }

        // Both texts are the same string, so the label does not change when the button is
        // recording or processing.
        recordButton.idleText = R.string.fyu_capture_photo
        recordButton.recordingText = R.string.fyu_capture_photo
        recordButton.smallBackgroundTintList =
            ColorStateList.valueOf(
                view.context.getThemeColor(
                    R.attr.colorOnImmersiveBackground
                )
            )

        super.onViewCreated(view, savedInstanceState)

        // Without a photo argument, setup stops here: there is no click listener, status text,
        // toolbar setup, inset handling or guide, and volume keys are ignored.
        val tag = navArgs.photo ?: return
        tagWithData = tag

        recordButton.setOnGlobalProtectedSingleClickListener {
            capturePhoto()
        }
        statusText.showWithText(R.string.fyu_add_photo)
        toolbar.toCloseNavigationIcon()
        toolbar.tintNavigationIcon(R.attr.colorOnImmersiveBackground)
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }

        // The root is padded on the sides and the toolbar on top; the status text and the record
        // button get top and bottom margins instead.
        binding.root.doOnApplySystemWindowInsets(Gravity.START, Gravity.END)
        toolbar.doOnApplySystemWindowInsets(Gravity.TOP)
        statusText.doOnApplyMarginSystemWindowInsets(Gravity.TOP)
        bottomButtons.carModeRecord.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)

        viewModel.bindToolbarGuide(toolbar)
    }


    private fun capturePhoto() {
        recordButton.state = ProtectedRecordingButton.State.PROCESSING
        progress.visibility = View.VISIBLE

        // Taken before the flash starts, so the success callback can measure how much of the
        // animation has already run.
        val now = System.currentTimeMillis()

        val animationTime = resources.shortAnimation()
        bottomBar.animateFlash(animationTime)

        val session = viewModel.session

        // The file name reads the clock again, so the timestamp can differ slightly from now.
        val file = File(
            session.directory,
            "adp_" + System.currentTimeMillis() + ".jpg"
        )

        // Both callbacks go through launchIfViewCreated on the main dispatcher before touching
        // views.
        pictureCaptureControl.takePicture(file, { success ->
            launchIfViewCreated(Dispatchers.Main) {
                progress.visibility = View.GONE

                // The new tag copies the old one but clears url, stores only the file name (not
                // the full path) and stamps a fresh created time.
                val newPhotoRef = try {
                    val tag = tagWithData!!.tag

                    tagWithData!!.copy(
                        tag = tag.copy(
                            url = "",
                            file = file.name,
                            created = System.currentTimeMillis()
                        )
                    )
                } catch (e: OutOfMemoryError) {
                    // On this path the progress bar is already hidden, but the button stays in
                    // PROCESSING and nothing navigates.
                    DLog.error(TAG, "An out of memory error occurred while taking and saving the picture")

                    return@launchIfViewCreated
                }

                // Wait for the rest of the flash animation and its settle delay
                val animationMinDuration =
                    animationTime + POST_ANIMATION_SETTLE_DELAY - (System.currentTimeMillis() - now)

                // Example: if animationTime plus POST_ANIMATION_SETTLE_DELAY is 300 ms and the
                // callback runs 120 ms after now, it waits 180 ms. At 300 ms or later there is no
                // delay.
                if (animationMinDuration > 0) {
                    delay(animationMinDuration)
                }

                // Opens the preview with the new tag and the openForEdit flag.
                findNavController().navigateSafely(
                    CaptureAdditionalPhotoFragmentDirections.actionToPreviewAdditionalPhoto(newPhotoRef, isRetakeFlagSet)
                )
            }
        }, {
            launchIfViewCreated(Dispatchers.Main) {
                // On failure the button is re-enabled for another try and the spinner is removed.
                recordButton.state = ProtectedRecordingButton.State.IDLE
                progress.visibility = View.GONE

                // Unless the fragment is being removed, it navigates to the capture destination
                // again with the same photo and openForEdit arguments.
                if (!isRemoving) {
                    findNavController().navigateSafely(
                        CaptureAdditionalPhotoFragmentDirections.actionToCaptureAdditionalPhoto(navArgs.photo, navArgs.openForEdit)
                    )
                }
            }
        })
    }

    companion object {
        /**
         * Log tag used by DLog in the out-of-memory branch.
         */
        val TAG: String = CaptureAdditionalPhotoFragment::class.java.simpleName
    }
}
