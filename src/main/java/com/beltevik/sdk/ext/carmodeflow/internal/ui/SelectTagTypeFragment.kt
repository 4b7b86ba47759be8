/*
 * Adapts the tagging-capture tag type screen to the car mode flow: it supplies the tag types and
 * routes each kind of tag choice to a destination. Navigation arguments and the view model are
 * both resolved lazily on first use. The view model is shared at activity scope and created by
 * SessionViewModelFactory from this fragment and the activity's intent. Each open override builds
 * a direction from the tag and the current session path, then hands it to navigateSafely with this
 * fragment's NavController.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import androidx.annotation.RestrictTo
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.model.TagType

import proguard.KeepName

/**
 * Shows a list of available [TagType].
 */
@KeepName
@RestrictTo(RestrictTo.Scope.LIBRARY)
class SelectTagTypeFragment : com.beltevik.sdk.ext.taggingcapture.ui.SelectTagTypeFragment() {

    /**
     * navArgs reads the fragment's arguments on first access to value; args just delegates to it
     * on each call.
     */
    private val argsLazy = navArgs<SelectTagTypeFragmentArgs>()
    private val args get() = argsLazy.value

    /**
     * The factory lambda runs only when no CarModeFlowViewModel exists yet for the activity, so it
     * needs an attached activity at that moment.
     */
    private val viewModelLazy = activityViewModels<CarModeFlowViewModel> {
        SessionViewModelFactory(this, requireActivity().intent)
    }
    private val viewModel: CarModeFlowViewModel
        get() = viewModelLazy.value

    /**
     * Read again on every access, so each navigation uses the session the view model holds at that
     * time; a null anywhere in the chain surfaces as this RuntimeException.
     */
    private val sessionPath: String
        get() = viewModel.session
            .directory.absolutePath
            ?: throw RuntimeException("Session is not allowed to be null")

    // Choices passed through the navigation arguments take precedence over the view model's list.
    override fun getTagTypes(): List<TagType> =
        (args.choices as? List<TagType>) ?: viewModel.getTagTypes()

    /**
     * Each override resolves sessionPath at the moment it is called, so a missing session throws
     * here, before navigation starts.
     */
    override fun openPlaceTag(tag: TagWithData) {
        navigateSafely(
            navController = findNavController(),
            direction = SelectTagTypeFragmentDirections.toPickPhotoTag(
                tag = tag,
                sessionPath = sessionPath,
            ),
        )
    }

    override fun openMoveTag(tag: TagWithData) {
        navigateSafely(
            navController = findNavController(),
            direction = SelectTagTypeFragmentDirections.toCaptureVideoTag(
                tag = tag,
                sessionPath = sessionPath,
            ),
        )
    }

    override fun openMoveTagFullscreen(tag: TagWithData) {
        navigateSafely(
            navController = findNavController(),
            direction = SelectTagTypeFragmentDirections.toCapturePhotoTag(
                tag = tag,
                sessionPath = sessionPath,
            ),
        )
    }

    override fun openMoveTagWindowed(tag: TagWithData) {
        navigateSafely(
            navController = findNavController(),
            direction = SelectTagTypeFragmentDirections.toCaptureAudioPhotoTag(
                tag = tag,
                sessionPath = sessionPath,
            ),
        )
    }

    /**
     * Choices go to the toCaptureFyuseTag direction with the same tag and path pair as the other
     * overrides.
     */
    override fun openChoices(tag: TagWithData) {
        navigateSafely(
            navController = findNavController(),
            direction = SelectTagTypeFragmentDirections.toCaptureFyuseTag(
                tag = tag,
                sessionPath = sessionPath,
            ),
        )
    }

}
