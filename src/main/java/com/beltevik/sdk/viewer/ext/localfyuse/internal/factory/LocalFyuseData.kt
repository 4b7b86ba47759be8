package com.beltevik.sdk.viewer.ext.localfyuse.internal.factory

import androidx.annotation.RestrictTo
import app.codec.core.CacheFile
import com.beltevik.sdk.common.ext.internal.Constants
import com.beltevik.sdk.common.ext.internal.FyuseDataSource
import com.beltevik.sdk.common.filter.ImageFilter
import com.beltevik.sdk.common.internal.DataSource2
import com.beltevik.sdk.common.internal.Descriptor
import com.beltevik.sdk.common.internal.coroutines.FileUtils
import com.beltevik.sdk.viewer.internal.load.model.FyuseData
import beltevik.vislib.FyuseContainerHelper
import beltevik.vislib.FyuseContainerType
import beltevik.vislib.FyuseDataBundle
import java.io.File

/**
 * FyuseData of a fyuse stored on this device: its frames are in its container file, read in
 * place, or in its stabilized video; its filters come from the fyuse, and processing may give it a data file.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class LocalFyuseData(
    descriptor: Descriptor,
    private val dataBundle: FyuseDataBundle,
    private val filters: List<ImageFilter>?,
    file: File,
) : FyuseData(descriptor, true, null) {

    private var dataFile: File? = null

    init {
        isLocal = true
        firstFrameNumber = startFrame
        lastFrameNumber = endFrame
    }

    /**
     * The frames are read in place from the container, which stays as it is. A stabilized
     * container's frames are those of its videos, unpacked to open them (see FyuseDataSource).
     */
    @Synchronized
    override fun establishDataSource(file: File) {
        val fyuseFile = FileUtils.resolveFyuseFile(file)
        dataDirectory = fyuseFile.absolutePath
        val videos = if (dataBundle.containerType == FyuseContainerType.SEQ_STABILIZED) FileUtils.createTempDir("videos") else null
        val source = if (videos == null) FyuseDataSource(fyuseFile, dataBundle) else {
            FyuseContainerHelper.decompose(fyuseFile.absolutePath, videos.absolutePath)
            FyuseDataSource(File(videos, Constants.RAW_VIDEO_FILE_NAME), File(videos, Constants.STABILIZED_VIDEO_FILE_NAME))
        }
        dataSource = if (source.open(DataSource2.AccessMode.READ_ONLY, DataSource2.LockMode.NONE)) source else null
        videos?.let { FileUtils.deleteRecursively(it) }
    }

    /** A frame of the container, sized as the fyuse's frames. */
    override fun getFile(frameNumber: Int): CacheFile? {
        val source = dataSource
        if (frameNumber < startFrame || frameNumber > endFrame || source == null) {
            return super.getFile(frameNumber)
        }
        return frameFilesMap.getOrPut(frameNumber) {
            CacheFile(source, frameNumber, magic.width, magic.height, 100)
        }
    }

    fun setDataFile(file: File?) {
        dataFile = file
    }

    override fun getDataFile(): File? = dataFile

    override fun getImageFilters(): List<ImageFilter>? = filters
}
