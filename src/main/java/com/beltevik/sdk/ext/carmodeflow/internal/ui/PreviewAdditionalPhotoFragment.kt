/*
 * Previews a newly taken additional photo in the car-mode flow by reusing the tag-preview screen
 * with tags and category choice off and three categories offered. onCreate places the photo under
 * the argument key the base reads, preferring a copy kept by saveTag over the navigation argument.
 * On save, the tag data is tied to the session's unbound capture when the tag file resolves inside
 * the session, and a session event is reported. Save, delete and discard all navigate to the
 * finish step, while opening details returns to the capture screen with the photo.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import androidx.annotation.RestrictTo
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.analytics.CarModeEvents
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.sessionshare.session.resolveSessionFile
import com.beltevik.sdk.ext.taggingcapture.internal.model.TagCategory
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.ui.PreviewTagFragment
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import proguard.KeepName
import java.io.File

@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
internal class PreviewAdditionalPhotoFragment : PreviewTagFragment() {

    private val viewModel: CarModeFlowViewModel by activityViewModels {
        SessionViewModelFactory(this, requireActivity().intent)
    }

    private val args by navArgs<PreviewAdditionalPhotoFragmentArgs>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // the base shows the tag it finds under "tag"
        arguments?.putSerializable("tag", getPhotoTag())
        // The photo must be put into the arguments before super.onCreate so the base finds it. If
        // arguments is null, nothing is put.
        super.onCreate(savedInstanceState)
    }

    fun getPhotoTag(): TagWithData {
        // A copy saved by saveTag in the fragment arguments wins over the navigation argument, so
        // edits made here are not lost when the fragment is recreated.
        return arguments?.getSerializable("photo") as? TagWithData ?: args.photo
    }

    override val categoryPreferenceKey get() = "lastAddPhotoCategoryChoice"

    fun isUploadEnabled() = viewModel.isPreviewOnly

    fun isTagsEnabled() = false

    override fun tagCategories(): List<TagCategory>? =
        listOf(TagCategory.DAMAGES, TagCategory.FEATURES, TagCategory.MISCELLANEOUS)

    fun isCategoryEnabled() = false

    /**
     * The tag is removed from the session, then navigation goes to the finish step, both inside
     * one launchIfViewCreated block.
     */
    fun onDelete(tagWithData: TagWithData) {
        launchIfViewCreated {
            viewModel.session.apply {
                deleteTag(tagWithData.tag)
            }

            findNavController().navigateSafely(PreviewAdditionalPhotoFragmentDirections.toFinishFlow())
        }
    }

    /**
     * Discard removes nothing from the session and only navigates to the finish step.
     */
    fun onDiscard(tagWithData: TagWithData) {
        findNavController().navigateSafely(PreviewAdditionalPhotoFragmentDirections.toFinishFlow())
    }

    /**
     * The session directory, not a single file, is returned as the tag file.
     */
    override fun getTagFile(): File {
        return viewModel.session.directory
    }

    fun onTagSelected(tagWithData: TagWithData) {

    }

    fun onOpenDetails(tagWithData: TagWithData) {
        // The photo and true are handed back to the capture-additional-photo destination.
        findNavController().navigateSafely(PreviewAdditionalPhotoFragmentDirections.toCaptureAdditionalPhoto(tagWithData, true))
    }

    override fun onTagSaved(tagWithData: TagWithData) {
        launchIfViewCreated {
            val session = viewModel.session
            // Tag data is stored only when the tag's file resolves within the session. Otherwise
            // the save goes straight to the report and navigation.
            if (session.resolveSessionFile(tagWithData.tag.file) != null) {
                // associate tag data with the unbound capture
                val capture = session.getUnboundCapture()
                session.saveTagData(capture.id, tagWithData)
            }

            // The "ap" report is sent whether or not tag data was stored.
            CarModeEvents.reportSessionCap(viewModel.session, "ap")

            findNavController().navigateSafely(PreviewAdditionalPhotoFragmentDirections.toFinishFlow())
        }
    }

    fun getDetailsRes() = R.string.fyu_photo_details

    fun getDeleteTitleRes() = R.string.fyu_photo_delete_title

    fun getDeleteMessageRes() = R.string.fyu_photo_delete_message

    /**
     * The edited photo is kept only in the arguments under "photo", which getPhotoTag prefers
     * after recreation, and is then marked modified. Nothing is written to the session here.
     */
    override fun saveTag(tagWithData: TagWithData, added: Boolean) {
        arguments?.putSerializable("photo", tagWithData)
        tagWithData.modified = true
    }
}
