/*
 * Adapts a FyuseProcessor to the viewer's ResourceLoader. load either finishes at once for data
 * that is already stabilized or processed, or it starts prepareForViewing with a ProcessListener.
 * That listener forwards frames and errors to the LoadCallback. When processing completes, it
 * builds a Descriptor with DescriptorBuilder2, attaches the frame blender and data file to the
 * FyuseData, and then reports the load finished.
 */
package com.beltevik.sdk.viewer.ext.localfyuse.internal

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Pair
import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.ext.FyuseDescriptor
import com.beltevik.sdk.common.ext.internal.FyuseDataManager
import com.beltevik.sdk.common.ext.internal.LocalDataManager
import com.beltevik.sdk.common.internal.IFrameBlender
import com.beltevik.sdk.common.internal.Parameters
import com.beltevik.sdk.processor.FyuseProcessor
import com.beltevik.sdk.processor.FyuseProcessorParameters
import com.beltevik.sdk.processor.ProcessError
import com.beltevik.sdk.processor.ProcessItem
import com.beltevik.sdk.processor.ProcessedImageListener
import com.beltevik.sdk.viewer.ext.localfyuse.internal.factory.LocalFyuseData
import com.beltevik.sdk.viewer.internal.ResourceLoader
import com.beltevik.sdk.viewer.internal.ResourceLoader.LoadCallback
import com.beltevik.sdk.viewer.internal.load.model.FyuseData
import java.io.File

/*
* This takes an [FyuseProcessor] and wrapps it.
*
* The listener created by [createListener] forwards the events flowing through the fyuse processor to the [LoadCallback]
* */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ProcessorWrapper(private val processor: FyuseProcessor) :
    ResourceLoader {

    companion object {
        private const val TAG = "ProcessorWrapper"
    }

    /**
     * Holds the handle from the latest prepareForViewing. Each processing load replaces it, and
     * cancel acts on it.
     */
    private var processItem: ProcessItem? = null

    private var parameters: Parameters? = null

    /**
     * The stored parameters only take effect at the next load that actually needs processing.
     */
    override fun setParameters(parameters: Parameters?) {
        this.parameters = parameters;
    }

    override fun load(data: FyuseData, file: File, listener: LoadCallback) {
        val dataManager = LocalDataManager(file)
        try {
            // Already stabilized or processed files skip the processor entirely. The parameters
            // are not applied and processItem is left unchanged.
            if (dataManager.isStabilizedOrProcessed()) {
                listener.onLoadFinished()
            } else {
                val parameters = parameters
                // Only FyuseProcessorParameters reach the processor. Other non-null types are
                // logged and ignored, and null leaves the processor's current parameters in place.
                if (parameters is FyuseProcessorParameters) {
                    processor.setFyuseProcessorParameters(parameters)
                } else if (parameters != null) {
                    DLog.error(TAG, "Illegal parameters supplied")
                }
                processItem =
                    processor.prepareForViewing(file, createListener(data, file, listener), true)
            }
        } catch (e: Exception) {
            // Any exception from checking or preparing the file becomes a load error whose text
            // starts with a fixed prefix.
            DLog.error(TAG, "Failed loading fyuse file.", e)
            listener.onLoadError("Failed loading fyuse file. " + e.message)
        }
    }

    private fun createListener(
        data: FyuseData, file: File, listener: LoadCallback
    ): ProcessedImageListener {
        return ProcessListener(data, listener, file)
    }

    override fun cancel() {
        DLog.debug(TAG, "canceling item")
        // Does nothing if no processing load has started.
        processItem?.cancel()
    }


    /**
     * Receives the processor's events for a single load and relays them to the LoadCallback. It
     * keeps the data manager between onDataAvailable and onProcessComplete.
     */
    class ProcessListener(
        private val data: FyuseData, private val listener: LoadCallback, private val file: File
    ) :
        ProcessedImageListener {

        /**
         * Stays null until onDataAvailable, in which case onProcessComplete skips the descriptor
         * update.
         */
        private var dataManager: LocalDataManager? = null

        var errorReported = false
        override fun onStateChanged(item: ProcessItem, numberOfSlices: Int) {

        }

        override fun onImageReady(
            item: ProcessItem, frame: Int, totalFrames: Int, image: Bitmap?, transform: Matrix?
        ) {
            DLog.debug(TAG, "onProgress called")
            listener.onFrameReady(frame, totalFrames, Pair(image, transform))
        }

        override fun onDescriptorReady(item: ProcessItem?, desc: FyuseDescriptor?) {

        }

        /**
         * The cast requires the FyuseData to be a LocalFyuseData; any other type throws
         * ClassCastException here.
         */
        override fun onDataAvailable(item: ProcessItem, dataManager: FyuseDataManager) {
            DLog.debug(TAG, "onStart called.")
            this.dataManager = dataManager
            (this.data as LocalFyuseData).setDataFile(dataManager.dataFile)

        }

        override fun onFrameIndex(item: ProcessItem, sliceNumber: Int) {

        }

        override fun onError(item: ProcessItem?, error: ProcessError) {
            // Only the first error is forwarded, so repeated processor errors produce a single
            // onLoadError.
            if (!errorReported) {
                listener.onLoadError(error.message)
                errorReported = true
            }
        }

        override fun onProcessComplete(item: ProcessItem?) {
            DLog.debug(TAG, "onProcessComplete complete: ${item?.file}")
            // The descriptor and blender are refreshed from the bundle only when a data manager
            // was received.
            dataManager?.let { dataSource ->
                val bundle = dataSource.getBundle()
                val descriptor = DescriptorBuilder2.createDescriptor(
                    this.file.getName(), bundle.fyuse
                )
                val blender = bundle.frameBlender
                // The blender is set only when the bundle's frameBlender implements IFrameBlender.
                if (blender is IFrameBlender) {
                    data.setFrameBlender(blender)
                }
                data.updateDescriptor(descriptor)
                DLog.debug(
                    "numProcessedFrames",
                    bundle.fyuse.getNumProcessedFrames().toString() + "data last frame #: " + data.getLastFrameNumber()
                )
            } ?: run {
                DLog.debug("LegacyWrapper", "No DataManager available yet")
            }
            // onLoadFinished is called in both branches, even when no data manager arrived.
            listener.onLoadFinished()
        }

        override fun onProgress(item: ProcessItem, progress: Float) {
            DLog.debug(TAG, "onProgress called: $progress")
        }

    }

}
