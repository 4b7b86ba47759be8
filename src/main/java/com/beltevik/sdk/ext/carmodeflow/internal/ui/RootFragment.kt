/*
 * Picks the first screen of the car-mode flow as soon as this fragment's view exists, then
 * navigates there. A saved session is reopened on image management or capture, and may first be
 * checked against quality rules in a coroutine. An empty session can end the activity instead. An
 * unsaved session goes straight to a capture screen. All decisions read one activity-scoped
 * CarModeFlowViewModel.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.cleanUpUnfinishedSessions
import android.os.Bundle
import android.view.View
import androidx.annotation.RestrictTo
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.damagetags.validateWithRules
import com.beltevik.sdk.ext.carmodeflow.damagetags.configCarInspection
import com.beltevik.sdk.ext.carmodeflow.damagetags.finishWithResultCode
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.model.CameraMode
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.ui.applyLightEdgeSystemUi
import proguard.KeepName

@KeepName
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class RootFragment : Fragment(R.layout.carmode_fragment_root) {

    /**
     * Activity-scoped, so other fragments that request this type by activityViewModels get this
     * same instance; the factory also receives the activity's launching intent.
     */
    private val viewModel: CarModeFlowViewModel by activityViewModels {
        SessionViewModelFactory(this, requireActivity().intent)
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume because other screens in this flow, such as
        // RotateScreenFragment, switch the activity to dark system UI.
        requireActivity().applyLightEdgeSystemUi()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (viewModel.isSessionSaved) {
            // Local function shared by the no-rules branch and the rules-passed branch, so both
            // apply the same empty-session check and routing.
            fun openDestination() {
                // An empty session gets through only when configCarInspection is exactly true; a
                // null value fails the != true test just like false.
                if (viewModel.session.isEmpty && viewModel.session.configCarInspection != true) {
                    DLog.error("CarSession", "Can't open an empty session, cleanup and close")
                    // Unfinished sessions under the base directory are removed before the activity
                    // finishes with result code 2.
                    viewModel.baseDirectory.cleanUpUnfinishedSessions()
                    finishWithResultCode(viewModel, 2)
                    return
                }
                // Either skippable capture or overview mode sends the user to image management;
                // every other case goes to capture.
                if (viewModel.canSkipCapture() || viewModel.isOverview) {
                    findNavController().navigateSafely(RootFragmentDirections.toImageManagement())
                } else {
                    findNavController().navigateSafely(RootFragmentDirections.toCapture())
                }
            }

            val rules = viewModel.qualityRules
            // With null or no rules nothing is validated and routing happens at once.
            if (rules.isNullOrEmpty()) {
                openDestination()
            } else {
                launchIfViewCreated {
                    val session = viewModel.session
                    // Open normally only when the session passes every quality rule
                    val validated = session.validateWithRules(rules)
                    // An empty result means no rule reported a failure, so the normal routing
                    // runs, including its empty-session check.
                    if (validated.isEmpty()) {
                        openDestination()
                        return@launchIfViewCreated
                    }

                    // On failure, a session that may skip capture shows the quality-failed screen
                    // with postCapture false, since this check runs on entry; otherwise the user
                    // is sent to capture.
                    if (viewModel.canSkipCapture()) {
                        findNavController().navigateSafely(
                            RootFragmentDirections.toQualityFailed(
                                failures = rules.toTypedArray(),
                                postCapture = false,
                                resultFile = null
                            )
                        )
                    } else {
                        findNavController().navigateSafely(RootFragmentDirections.toCapture())
                    }
                }
            }
        } else {
            // Unsaved session: FreestyleMode starts on the static-photo screen, every other mode
            // on regular capture.
            if (viewModel.currentMode == CameraMode.FreestyleMode) {
                findNavController().navigateSafely(RootFragmentDirections.toCaptureStaticPhoto())
            } else {
                findNavController().navigateSafely(RootFragmentDirections.toCapture())
            }
        }
    }
}
