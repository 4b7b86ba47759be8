/*
 * Runs the interior capture screen of the car-mode flow. It shows a live preview from a connected
 * camera, checks the camera's storage and battery once connected, takes a photo on a button or
 * volume-key press, and opens the preview screen with the result. The fragment-scoped
 * LivePreviewViewModel owns the connection: its connectionState LiveData decides whether the
 * pending, error or preview layout is shown, and its events LiveData delivers capture results. The
 * activity-scoped CarModeFlowViewModel holds the session and the photo handed to the next screen.
 * Storage and battery warnings open alert dialogs, and their answers come back as fragment results
 * keyed by the companion's constants.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import androidx.annotation.RestrictTo
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.camera.storage.FlowState
import com.beltevik.sdk.ext.carmodeflow.camera.storage.StorageInfo
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeFragmentInteriorCaptureBinding
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.bindToolbarGuide
import com.beltevik.sdk.ext.carmodeflow.shoot.ShootResult
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.LivePreviewViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.LivePreviewViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.taggingcapture.ActionToAlertDialogFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeBottomButtonsBinding
import com.beltevik.sdk.ext.taggingcapture.internal.util.KeyDownListener
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateRequiringKey
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.taggingcapture.internal.widget.ProtectedRecordingButton
import com.beltevik.sdk.ext.ui.applyDarkEdgeSystemUi
import com.beltevik.sdk.ext.ui.doOnApplyMarginSystemWindowInsets
import com.beltevik.sdk.ext.ui.doOnApplySystemWindowInsets
import com.beltevik.sdk.ext.ui.setOnProtectedSingleClickListener
import com.beltevik.sdk.ext.ui.tintNavigationIcon
import com.beltevik.sdk.ext.ui.toCloseNavigationIcon
import com.beltevik.sdk.ext.utils.ScreenLog
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.setThemeColorBackground
import com.beltevik.sdk.ext.utils.visible
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import proguard.KeepName

@KeepName
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class CaptureInteriorFragment : Fragment(R.layout.carmode_fragment_interior_capture), KeyDownListener {

    /**
     * Scoped to the activity, so this instance and its session are shared with the other screens
     * of the flow, and the factory reads the activity's launch intent.
     */
    private val interiorViewModel by activityViewModels<CarModeFlowViewModel> {
        SessionViewModelFactory(this, requireActivity().intent)
    }

    /**
     * Scoped to this fragment. Its factory receives interiorViewModel, so the activity-scoped
     * model is created first whenever this one is first used.
     */
    private val carModeViewModel by viewModels<LivePreviewViewModel> {
        LivePreviewViewModelFactory(this, interiorViewModel)
    }

    private val binding by viewBinding(CarmodeFragmentInteriorCaptureBinding::bind)
    /**
     * Binds the merged bottom-button layout out of the same root view on every read, so it is only
     * valid while the fragment's view exists.
     */
    private val bottomButtons: FyuTaggingMergeBottomButtonsBinding
        get() = FyuTaggingMergeBottomButtonsBinding.bind(binding.root)

    private fun openSupportPage() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(THETA_SUPPORT_URL)))
    }

    /**
     * Resets the screen to its waiting look: immersive background, close icon, spinner and header
     * message. The record button is hidden but armed with PENDING and a capture listener, so the
     * later step that shows it only has to change its state.
     */
    private fun showPendingState() {
        bottomButtons.carModeRecord.gone()
        bottomButtons.carModeRecord.state = ProtectedRecordingButton.State.PENDING
        bottomButtons.carModeRecord.setOnProtectedSingleClickListener {
            startCapture()
        }

        binding.carModeProgress.carModeProgress.visible()
        binding.carModeMessage.carModeMessage.visible()
        binding.carModeMessage.carModeMessage.setText(R.string.fyu_theta_interior_header)
        bottomButtons.carModeButtonEndElevated.gone()
        binding.carModeFullscreenOverlay.gone()
        binding.carModeToolbar.carModeToolbar.title = ""
        binding.carModeToolbar.carModeToolbar.toCloseNavigationIcon()
        binding.carModeToolbar.carModeToolbar.tintNavigationIcon(
            R.attr.colorOnImmersiveBackground
        )
        binding.root.setThemeColorBackground(R.attr.colorImmersiveBackground)
    }

    /**
     * Shows the full-screen error overlay with a Connect button that asks the preview model to
     * reconnect. It also clears the preview source and switches the toolbar to inverse text
     * colours so they stay readable on the overlay.
     */
    private fun showConnectError() {
        bottomButtons.carModeRecord.gone()
        binding.carModeFullscreenOverlay.visible()
        binding.carModeToolbar.carModeToolbar.setTitle(R.string.fyu_error)
        binding.carModeMessage.carModeMessage.gone()
        binding.carModeProgress.carModeProgress.gone()
        binding.carModeFullscreenMessage.setText(R.string.fyu_theta_connect_to_device)

        bottomButtons.carModeButtonEndElevated.visible()
        bottomButtons.carModeButtonEndElevated.setText(R.string.fyu_theta_connect)
        bottomButtons.carModeButtonEndElevated.setOnClickListener {
            carModeViewModel.connect()
        }
        binding.carModeThetaPreview.setSource(null)
        binding.carModeToolbar.carModeToolbar.toCloseNavigationIcon()
        binding.carModeToolbar.carModeToolbar.setTitleTextColor(requireContext().getThemeColor(android.R.attr.textColorPrimaryInverse))
        binding.carModeToolbar.carModeToolbar.tintNavigationIcon(android.R.attr.textColorPrimaryInverse)
    }

    /**
     * Clears the preview source before asking for the photo, and shows the button as PROCESSING
     * with the spinner until a ShootResult arrives on events.
     */
    private fun startCapture() {
        bottomButtons.carModeRecord.state = ProtectedRecordingButton.State.PROCESSING
        binding.carModeProgress.carModeProgress.visible()
        binding.carModeThetaPreview.setSource(null)
        carModeViewModel.capturePhoto()
    }

    /**
     * Handles the volume keys as a shutter only when the view exists, because binding cannot be
     * read otherwise, and only when volume capture is enabled and the record button is enabled. It
     * returns true when it consumes the key and null when it leaves the key unhandled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean? {
        if (view != null && interiorViewModel.isVolumeButtonCapture &&
            (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) &&
            bottomButtons.carModeRecord.isEnabled
        ) {
            startCapture()
            return true
        }
        return null
    }

    override fun onPause() {
        super.onPause()
        // Detaches the stream from the preview while paused. onResume attaches it again if the
        // connection is still live.
        binding.carModeThetaPreview.setSource(null)
    }

    override fun onResume() {
        super.onResume()

        requireActivity().applyDarkEdgeSystemUi()

        // Does nothing while a connection is being made. A connected state with a stopped stream
        // is torn down instead of shown, and every other state, including a null value, starts a
        // new connection.
        val state = carModeViewModel.connectionState.value
        if (state != FlowState.ConnectingState) {
            when (state) {
                is FlowState.ConnectedState -> {
                    if (state.stream.isStopped) {
                        carModeViewModel.disconnect()
                    } else {
                        binding.carModeThetaPreview.setSource(state.stream)
                    }
                }

                else -> {
                    carModeViewModel.connect()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

    }

    override fun onStop() {
        super.onStop()

    }

    /**
     * Runs on each ConnectedState. The record button is only made usable (IDLE and visible,
     * spinner hidden) when no storage-full dialog is raised.
     */
    private suspend fun checkDeviceReadiness() {
        showPendingState()
        // If a transfer is already flagged, the storage and battery checks are skipped and capture
        // is enabled straight away.
        if (carModeViewModel.isTransferInProgress) {
            bottomButtons.carModeRecord.state = ProtectedRecordingButton.State.IDLE
            bottomButtons.carModeRecord.visible()
            binding.carModeProgress.carModeProgress.gone()
            return
        } else {
            carModeViewModel.isTransferInProgress = true
        }

        // The connector calls run on the IO dispatcher. With no active connector, a default
        // StorageInfo is used instead.
        val storageInfo = withContext(Dispatchers.IO) {
            carModeViewModel.activeConnector?.getStorageInfo()
        } ?: StorageInfo()
        // A negative image count means the storage info could not be read, so the storage checks
        // are skipped and only a log line is written.
        if (storageInfo.freeSpaceInImages < 0) {
            DLog.debug(TAG, "Failed to load storageInfo")
        } else {
            // The free space is counted in images: 3 opens the blocking storage-full dialog,
            // 10 only shows a snackbar, and 30 shows nothing.
            if (storageInfo.freeSpaceInImages < STORAGE_FULL_THRESHOLD) {
                findNavController().navigateRequiringKey(
                    ActionToAlertDialogFragmentDirections.actionToAlertDialogFragment(
                        STORAGE_FULL_KEY,
                        R.string.fyu_theta_storage_full_title,
                        R.string.fyu_theta_storage_full_description,
                        R.string.fyu_more_info,
                        R.string.fyu_back,
                        false
                    )
                )
                // Returning here leaves the pending layout in place, with the record button hidden
                // and the spinner showing, until the dialog's result is handled.
                return
            } else if (storageInfo.freeSpaceInImages < STORAGE_WARNING_THRESHOLD) {
                Snackbar.make(binding.root, R.string.fyu_theta_storage_warning, Snackbar.LENGTH_LONG)
                    .setAction(R.string.fyu_more_info) { openSupportPage() }
                    .show()
            }
        }

        // -1.0 stands in for a missing connector, so it takes the same logging path as a failed
        // read.
        val batteryLevel = withContext(Dispatchers.IO) {
            carModeViewModel.activeConnector?.getBatteryLevel() ?: -1.0
        }
        if (batteryLevel < 0) {
            DLog.debug(TAG, "Failed to load batteryLevel")
        } else if (batteryLevel < LOW_BATTERY_THRESHOLD) {
            findNavController().navigateRequiringKey(
                ActionToAlertDialogFragmentDirections.actionToAlertDialogFragment(
                    BATTERY_LOW_KEY,
                    R.string.fyu_theta_battery_low_title,
                    R.string.fyu_theta_battery_low_description,
                    R.string.fyu_more_info,
                    R.string.fyu_continue,
                    false
                )
            )
        }


        bottomButtons.carModeRecord.state = ProtectedRecordingButton.State.IDLE
        bottomButtons.carModeRecord.visible()
        binding.carModeProgress.carModeProgress.gone()
    }

    /**
     * Capture-screen setup. It registers the dialog result listeners and the two LiveData
     * observers, all tied to the view lifecycle, and applies window-inset handling.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ScreenLog.onScreenEvent("cap_int")
        super.onViewCreated(view, savedInstanceState)

        bottomButtons.carModeRecord.idleText = R.string.fyu_theta_capture
        bottomButtons.carModeRecord.recordingText = R.string.fyu_theta_capture

        binding.carModeToolbar.carModeToolbar.setNavigationOnClickListener {
            findNavController().navigateUp()
        }

        // Answer from the storage-full dialog. The result is read with Int.MIN_VALUE as the
        // default, so a bundle without "result" matches no branch. Each answer is handled after a
        // 50 ms delay.
        setFragmentResultListener(STORAGE_FULL_KEY) { _, data ->
            launchIfViewCreated {
                delay(50)
                val action = data.getInt("result", Int.MIN_VALUE)
                when (action) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        openSupportPage()
                    }

                    0 -> {
                        // Return to the previous fragment
                        findNavController().navigateUp()
                    }
                }
            }
        }
        // Answer from the low-battery dialog. Only the positive button does anything here. Any
        // other answer just leaves the screen as checkDeviceReadiness left it, with capture
        // enabled.
        setFragmentResultListener(BATTERY_LOW_KEY) { _, data ->
            launchIfViewCreated {
                delay(50)
                val action = data.getInt("result", Int.MIN_VALUE)
                when (action) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        openSupportPage()
                    }
                }
            }
        }

        // Each ActiveState first gets the generic error layout from showConnectError, and the
        // inner when then adjusts it for the exact subtype.
        carModeViewModel.connectionState.observe(viewLifecycleOwner) { flowState ->
            when (flowState) {
                is FlowState.IdleState -> {
                    showPendingState()
                    binding.carModeMessage.carModeMessage.setText(R.string.fyu_theta_connecting)
                }

                is FlowState.ConnectingState -> {
                    showPendingState()
                }

                is FlowState.ActiveState -> {
                    showConnectError()
                    when (flowState) {
                        is FlowState.ErrorState,
                        is FlowState.PausedState -> {
                            // Both the error state and the paused state replace the Connect
                            // button's text and listener. The new button opens the system
                            // connectivity settings panel on API 29 and above, and the Wi-Fi
                            // network picker on older versions.
                            binding.carModeFullscreenMessage.setText(R.string.fyu_theta_wifi_connection_keeps_resetting)
                            bottomButtons.carModeButtonEndElevated.visible()
                            bottomButtons.carModeButtonEndElevated.setText(R.string.fyu_theta_connect_manually)
                            bottomButtons.carModeButtonEndElevated.setOnClickListener {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    startActivity(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY))
                                } else {
                                    @Suppress("DEPRECATION")
                                    startActivity(Intent(WifiManager.ACTION_PICK_WIFI_NETWORK), null)
                                }
                            }
                        }

                        is FlowState.CapturingState -> {
                            // Capturing is an active state but not an error, so the overlay and
                            // button that showConnectError just showed are hidden again.
                            binding.carModeFullscreenOverlay.gone()
                            bottomButtons.carModeButtonEndElevated.gone()
                        }

                        is FlowState.RunningState -> {
                            // Only the message changes here. The Connect button from
                            // showConnectError stays as it is.
                            binding.carModeFullscreenMessage.setText(R.string.fyu_theta_connection_lost)
                        }

                        else -> Unit
                    }
                }

                is FlowState.ConnectedState -> {
                    // The readiness check runs in a coroutine while the preview is attached right
                    // away. The callback passed to setSource handles a stream timeout: it
                    // disconnects unless a connection is in progress, and in that case it only
                    // logs a warning.
                    launchIfViewCreated {
                        checkDeviceReadiness()
                    }
                    binding.carModeThetaPreview.visibility = View.VISIBLE
                    binding.carModeThetaPreview.setSource(flowState.stream) {
                        // Timed out
                        if (carModeViewModel.connectionState.value != FlowState.ConnectingState) {
                            DLog.error(TAG, "Timed out stream in render view")
                            carModeViewModel.disconnect()
                        } else {
                            DLog.warn(TAG, "Timed out stream while awaiting capture")
                        }
                    }
                }

                else -> Unit
            }
        }
        carModeViewModel.events.observe(viewLifecycleOwner) {
            when (it) {
                is ShootResult.PhotoResult -> {
                    // The previous viewer state is closed before it is replaced by the new photo,
                    // which is marked verified.
                    interiorViewModel.viewerState?.close()
                    interiorViewModel.viewerState = it.photo.apply { verified = true }
                    launchIfViewCreated {
                        // The session's interior is deleted before navigating to the preview
                        // screen, and both happen inside the same coroutine.
                        interiorViewModel.session.deleteInterior()
                        findNavController().navigateSafely(
                            CaptureInteriorDirections.actionToPreviewInterior()
                        )
                    }
                }

                is ShootResult.FailureResult -> {
                    // After a failed capture the button and spinner are reset and the connection
                    // is started again, so the next ConnectedState runs the readiness checks
                    // again.
                    bottomButtons.carModeRecord.state = ProtectedRecordingButton.State.IDLE
                    binding.carModeProgress.carModeProgress.visibility = View.GONE
                    carModeViewModel.connect()
                }

                else -> Unit
            }
        }

        // Root padding covers the side insets, the toolbar takes the top inset, and the message
        // and bottom buttons are shifted by margins so they stay clear of the system bars.
        binding.root.doOnApplySystemWindowInsets(GravityCompat.START, GravityCompat.END)
        binding.carModeToolbar.carModeToolbar.doOnApplySystemWindowInsets(Gravity.TOP)
        binding.carModeMessage.carModeMessage.doOnApplyMarginSystemWindowInsets(Gravity.TOP)
        bottomButtons.carModeButtonEndElevated.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)
        bottomButtons.carModeRecord.doOnApplyMarginSystemWindowInsets(Gravity.BOTTOM)

        interiorViewModel.bindToolbarGuide(binding.carModeToolbar.carModeToolbar)
    }

    companion object {
        private val TAG = CaptureInteriorFragment::class.java.simpleName
        /**
         * Request keys for the two alert dialogs. They must match the keys passed to
         * navigateRequiringKey so that the results reach the listeners set up in onViewCreated.
         */
        private const val BATTERY_LOW_KEY = "interiorBatteryLow"
        private const val STORAGE_FULL_KEY = "storageFull"

        /**
         * Compared with StorageInfo.freeSpaceInImages using strict less-than.
         */
        private const val STORAGE_FULL_THRESHOLD = 5
        private const val STORAGE_WARNING_THRESHOLD = 25
        /**
         * Compared with the value from getBatteryLevel using strict less-than. Negative values are
         * treated as a failed read.
         */
        private const val LOW_BATTERY_THRESHOLD = 0.25

        private const val THETA_SUPPORT_URL =
            "https://support.theta360.com/en/manual/content/view_share/view_share_02.html"
    }
}
