/*
 * Builds the static-photo part of the guide list and reports whether that part still has work to
 * do. Tags from the view model are sorted by category key into exterior, interior and other
 * groups. Each non-empty group becomes a header row followed by its image rows, appended to the
 * caller's elements list. hasSession reports pending work only in static-image flow while a
 * required photo file cannot be resolved, and onItemClick sends image rows to preview or capture.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui.guide

import android.content.Context
import android.view.View
import androidx.annotation.RestrictTo
import androidx.annotation.StringRes
import androidx.navigation.NavController
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.list.HeaderViewHolder
import com.beltevik.sdk.ext.carmodeflow.list.ImageViewHolder
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.carmodeflow.internal.model.CapturePhoto
import com.beltevik.sdk.ext.carmodeflow.internal.model.DriverSide
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue
import com.beltevik.sdk.ext.carmodeflow.internal.ui.ImageManagementFragmentDirections
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.sessionshare.session.resolveSessionFile
import com.beltevik.sdk.ext.sessionshare.tags.categoryKey
import com.beltevik.sdk.ext.sessionshare.tags.isNotSkipable
import com.beltevik.sdk.ext.sessionshare.tags.isTwoDFlowOnly
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object StaticPhotosSection : GuideStep {

    /**
     * The first required tag whose file does not resolve makes this return false. Skippable tags
     * are ignored, and so are exterior 2D-only tags when includeExteriorShots is false. An empty
     * list returns true.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    private fun allPhotosPresent(
        session: Session,
        expectedStaticPhotos: List<TagWithData>,
        includeExteriorShots: Boolean
    ): Boolean {
        for (staticShot in expectedStaticPhotos) {
            val missingOptionalExteriorShots = !includeExteriorShots
                    && staticShot.categoryKey == "Exterior"
                    && staticShot.isTwoDFlowOnly()
            val skippable = !staticShot.isNotSkipable()
            if (missingOptionalExteriorShots || skippable) {
                continue
            }
            val file = session.resolveSessionFile(staticShot.tag.file)
            if (file == null) {
                // A required photo is missing => still work to do
                return false
            }
        }
        // We checked all present => no work left
        return true
    }

    /**
     * Sections are appended only in static-image flow or when a static shot is required; otherwise
     * elements is left unchanged.
     */
    override suspend fun buildElements(
        context: Context,
        viewModel: CarModeFlowViewModel,
        procVm: ProcessViewModel,
        navController: NavController,
        elements: MutableList<IdentifiedValue<*>>
    ) {
        val exteriorStaticPhotos = ArrayList<TagWithData>()
        val interiorStaticPhotos = ArrayList<TagWithData>()
        val miscellaneousStaticPhotos = ArrayList<TagWithData>()

        // Only the exact keys "Exterior" and "Interior" have their own groups; every other key
        // goes to the miscellaneous group.
        for (staticPhotoTag in viewModel.tagsWithData) {
            when (staticPhotoTag.categoryKey) {
                "Exterior" -> exteriorStaticPhotos.add(staticPhotoTag)
                "Interior" -> interiorStaticPhotos.add(staticPhotoTag)
                else -> miscellaneousStaticPhotos.add(staticPhotoTag)
            }
        }
        // Remove 2D-only exterior tags unless static shots are required or exterior photos are enabled
        if (!viewModel.requiresStaticShot && !viewModel.isExteriorPhotos)
            exteriorStaticPhotos.removeAll { it.isTwoDFlowOnly() }

        if (viewModel.isStaticImageFlow || viewModel.requiresStaticShot) {
            // The returned count is ignored and numberOffset stays 0, so numbering starts again at
            // 1 in each group.
            buildItems(
                context, viewModel, procVm, elements,
                R.string.fyu_detail_photo_category_exterior, exteriorStaticPhotos
            )
            buildItems(
                context, viewModel, procVm, elements,
                R.string.fyu_detail_photo_category_interior, interiorStaticPhotos
            )
            // buildItems already returns early for an empty list, so this check only skips the
            // call.
            if (miscellaneousStaticPhotos.isNotEmpty())
                buildItems(
                    context, viewModel, procVm, elements,
                    R.string.fyu_cmv_detail_photo_category_miscellaneous, miscellaneousStaticPhotos
                )
        }
    }

    /**
     * The whole body runs on Dispatchers.IO, including the adds to elements. It returns
     * numberOffset plus the size of the group, counting tags hidden in preview mode.
     */
    private suspend fun buildItems(
        context: Context,
        viewModel: CarModeFlowViewModel,
        procVm: ProcessViewModel,
        elements: MutableList<IdentifiedValue<*>>,
        @StringRes header: Int,
        originalStaticPhotos: List<TagWithData>,
        numberOffset: Int = 0,
    ): Int = withContext(Dispatchers.IO) {
        var totalStaticPhotos = numberOffset
        val staticPhotos = originalStaticPhotos.toMutableList()

        // Omit the header if no static photo entries are available.
        if (staticPhotos.isEmpty()) return@withContext totalStaticPhotos

        var numPhotos = 0
        // idx indexes the full list, so hidden entries leave gaps in the numbering. For example,
        // with offset 0 and three tags where the second is missing in preview mode, the rows are
        // numbered 1 and 3.
        val imageItems = staticPhotos.mapIndexedNotNull { idx, item ->
            val photoFile = viewModel.session.resolveSessionFile(item.tag.file)
            // Every resolved file is counted here, before the preview-mode filter, so the header's
            // numerator is the number of existing photos.
            if (photoFile != null) ++numPhotos
            if (photoFile == null && viewModel.isPreviewOnly) {
                // In preview mode we hide not available photos
                return@mapIndexedNotNull null
            }
            // Using number of entries so far + entry number to produce fixed index
            ImageViewHolder.newModel().withValue(
                CapturePhoto(
                    (totalStaticPhotos + idx + 1), item, photoFile,
                    viewModel.driverSide == DriverSide.RIGHT_HAND_DRIVE
                )
            )
        }

        // The format arguments are the resolved count and then the full group size, which includes
        // missing photos.
        val numPhotosText = if (numPhotos == 0)
            context.getString(R.string.fyu_detail_photo_sub_header_no_items)
        else
            context.getString(
                R.string.fyu_detail_photo_sub_header_photos,
                numPhotos, staticPhotos.size
            )

        // Setting fixed header
        val headerItem = HeaderViewHolder.createModel().withValue(
            HeaderViewHolder.HeaderItem(
                context.getString(header), numPhotosText
            )
        )

        // The header goes in before its image rows, so each group appears in the list as a header
        // followed by its photos.
        elements.add(headerItem)
        elements.addAll(imageItems)
        totalStaticPhotos += staticPhotos.size
        return@withContext totalStaticPhotos
    }

    override fun hasSession(viewModel: CarModeFlowViewModel): Boolean {
        // Outside static-image flow this is always false. Inside it, requiresStaticShot decides
        // whether optional exterior 2D-only shots count as required.
        return (viewModel.isStaticImageFlow
                && !allPhotosPresent(
            viewModel.session,
            viewModel.tagsWithData,
            viewModel.requiresStaticShot
        ))
    }

    override fun onItemClick(
        viewModel: CarModeFlowViewModel,
        procVm: ProcessViewModel,
        navController: NavController,
        view: View,
        position: Int,
        data: IdentifiedValue<*>
    ): Boolean {
        val value = data.value
        // Image rows (type 3) open the preview if the photo exists, otherwise the capture screen
        if (data.getType() == 3 && value is CapturePhoto) {
            // A null tag navigates nowhere, but the click is still consumed by the return true
            // below.
            value.staticPhotoTag?.let { tag ->
                viewModel.currentTag = tag
                // If existingPhoto is null or its file no longer exists on disk, the capture
                // screen opens instead of the preview.
                val dir = if (value.existingPhoto?.exists() == true)
                    ImageManagementFragmentDirections.toPreviewStaticImages()
                else
                    ImageManagementFragmentDirections.toCaptureStaticImage()
                navController.navigateSafely(dir)
            }
            return true
        }
        // Header rows and any other row types are not handled here.
        return false
    }
}
