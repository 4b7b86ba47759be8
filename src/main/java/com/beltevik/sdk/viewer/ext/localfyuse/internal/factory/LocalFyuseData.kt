package com.beltevik.sdk.viewer.ext.localfyuse.internal.factory

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.filter.ImageFilter
import com.beltevik.sdk.common.internal.Descriptor
import com.beltevik.sdk.viewer.internal.load.model.FyuseData
import beltevik.vislib.FyuseDataBundle
import java.io.File

/**
 * FyuseData of a fyuse stored on this device: all its frames are in its file, its filters come
 * from the fyuse, and processing may give it a data file.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class LocalFyuseData(
    descriptor: Descriptor,
    private val dataBundle: FyuseDataBundle,
    private val filters: List<ImageFilter>?,
    private val file: File,
) : FyuseData(descriptor, true, null) {

    private var dataFile: File? = null

    init {
        isLocal = true
        firstFrameNumber = startFrame
        lastFrameNumber = endFrame
    }

    fun setDataFile(file: File?) {
        dataFile = file
    }

    override fun getDataFile(): File? = dataFile

    override fun getImageFilters(): List<ImageFilter>? = filters
}
