/*
 * Adapts the shared tag preview screen to the car mode flow by supplying its tag categories and
 * sending every confirm, cancel, edit, capture and save action to a car mode destination through
 * navigateSafely. The session path and the read-only flag come from the navigation arguments.
 * Saving writes the tag onto the session's main or interior capture, chosen by the current
 * destination, then reports an event and returns to the gallery. A status observer registered in
 * onViewCreated locks and unlocks the editing controls, saving the end button's enabled state and
 * the chip group's visibility before locking so that unlocking can restore them.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import android.view.View
import androidx.annotation.RestrictTo
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.analytics.CarModeEvents
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.internal.model.TagCategory
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.ui.PreviewTagFragment as BasePreviewTagFragment
import com.beltevik.sdk.ext.utils.asFileOrNull
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.visible
import proguard.KeepName
import java.io.File

@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
internal class PreviewTagFragment : BasePreviewTagFragment() {

    private val navArgs: PreviewTagFragmentArgs by navArgs()

    /**
     * Scoped to the activity, so this fragment shares one session with the other car mode screens;
     * the factory is built from the activity's intent.
     */
    private val viewModel: CarModeFlowViewModel by activityViewModels {
        SessionViewModelFactory(this, requireActivity().intent)
    }

    /**
     * These two values are saved on the first lock only; controlsLocked stops later lock states
     * from overwriting them with the already disabled or hidden values.
     */
    private var mainButtonEnabled: Boolean = false
    private var chipGroupVisible: Boolean = false
    private var controlsLocked: Boolean = false

    override fun tagCategories(): List<TagCategory>? =
        listOf(TagCategory.FEATURES, TagCategory.DAMAGES)

    override fun onTagConfirmed(tagWithData: TagWithData) {
        // Runs only while the view exists; the tag is removed from the session before the fragment
        // returns to the gallery.
        launchIfViewCreated {
            viewModel.session.deleteTag(tagWithData.tag)
            findNavController().navigateSafely(
                TagEditDirections.openCarModeGallery(),
            )
        }
    }

    override fun onTagCancelled(tagWithData: TagWithData) {
        findNavController().navigateSafely(
            TagEditDirections.openCarModeGallery(),
        )
    }

    override fun onTagEdit(tagWithData: TagWithData) {
        findNavController().navigateSafely(
            TagEditDirections.toPlaceTag(
                tag = tagWithData,
                sessionPath = navArgs.sessionPath
            )
        )
    }

    override fun navigateToCapture(tagWithData: TagWithData) {
        // Every listed capture source passes both the tag and the session path, for example
        // "CAPTURE_TAG_VIDEO" leads to toCaptureVideoTag. Any other value falls back to type
        // selection with the tag alone.
        when(tagWithData.tag.captureSource) {
            "PICK_TAG_PHOTO" -> TagEditDirections.toPickPhotoTag(
                tag = tagWithData,
                sessionPath = navArgs.sessionPath
            )
            "CAPTURE_TAG_AUDIO" -> TagEditDirections.toCaptureAudioPhotoTag(
                tag = tagWithData,
                sessionPath = navArgs.sessionPath
            )
            "CAPTURE_TAG_FYUSE" -> TagEditDirections.toCaptureFyuseTag(
                tag = tagWithData,
                sessionPath = navArgs.sessionPath
            )
            "CAPTURE_TAG_PHOTO" -> TagEditDirections.toCapturePhotoTag(
                tag = tagWithData,
                sessionPath = navArgs.sessionPath
            )
            "CAPTURE_TAG_VIDEO" -> TagEditDirections.toCaptureVideoTag(
                tag = tagWithData,
                sessionPath = navArgs.sessionPath
            )
            else -> TagEditDirections.toSelectTagType(
                tag = tagWithData
            )
        }.let {
            findNavController().navigateSafely(directions = it)
        }
    }

    override fun onTagSaved(tagWithData: TagWithData) {
        launchIfViewCreated {
            with(viewModel.session) {
                // The destination decides which capture gets the tag; if it is neither preview
                // destination, nothing is saved and no event is sent, but the gallery is still
                // opened.
                if (findNavController().currentDestination?.id == R.id.dest_preview_tag_fragment) {
                    // Without a main capture the tag isn't saved.
                    mainCapture?.let { saveTagData(it.id, tagWithData) }
                    // The event is reported even when mainCapture is null and nothing was saved.
                    CarModeEvents.reportSessionCap(viewModel.session, "tag")
                } else if (findNavController().currentDestination?.id == R.id.dest_preview_interior_tag_fragment) {
                    // Same rule as the main capture: without an interior capture the tag is not
                    // saved.
                    interiorCapture?.let { saveTagData(it.id, tagWithData) }
                    CarModeEvents.reportSessionCap(viewModel.session, "itag")
                }
            }
            findNavController().navigateSafely(TagEditDirections.openCarModeGallery())
        }
    }

    override fun isReadOnly(): Boolean = navArgs.fullscreenOnly

    override fun isLocked(): Boolean = viewModel.isPreviewOnly


    /**
     * Status -2 unlocks, and every other value, null included, locks. For example, a lock while
     * the end button is enabled saves true, a second lock keeps that true, and -2 enables the end
     * button again.
     */
    private val stateObserver = Observer<Int?> { state ->
        when(state) {
            -2 -> {
                // In preview-only mode -2 changes nothing, so the controls and controlsLocked stay
                // as the last lock left them.
                if (!viewModel.isPreviewOnly) {
                    controlsLocked = false
                    startFirstButton.isEnabled = true
                    startSecondButton.isEnabled = true

                    endButton.isEnabled = mainButtonEnabled
                    typeToggle.isEnabled = true
                    nameEditText.isEnabled = true
                    if (chipGroupVisible) {
                        categoryChipGroup.visible()
                    }
                }
            }
            else -> {
                startFirstButton.isEnabled = false
                startSecondButton.isEnabled = false

                if (!controlsLocked) mainButtonEnabled = endButton.isEnabled
                endButton.isEnabled = false

                typeToggle.isEnabled = false
                nameEditText.isEnabled = false
                if (!controlsLocked) chipGroupVisible = categoryChipGroup.isVisible
                categoryChipGroup.gone()
                controlsLocked = true
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        viewModel.statusLiveData.removeObserver(stateObserver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The saved values are reset on each view creation because the fields outlive the view.
        mainButtonEnabled = endButton.isEnabled
        chipGroupVisible = categoryChipGroup.isVisible
        controlsLocked = false
        viewModel.statusLiveData.observe(viewLifecycleOwner, stateObserver);
    }

    /**
     * Throws when the session path argument cannot be resolved to a file.
     */
    override fun getTagFile(): File = navArgs.sessionPath.asFileOrNull(false) ?: throw RuntimeException("Missing required path")
}
