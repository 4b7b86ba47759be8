/*
 * Runs upload preparation as two stages on one named JobExecutor. FyuseProcessor first prepares
 * the file for viewing, and only when that finishes is a SliceProcessorJob built and submitted
 * here. Errors and progress from the first stage go straight to the caller's listener.
 */
package com.beltevik.sdk.share.upload

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.processor.FyuseProcessor
import com.beltevik.sdk.processor.FyuseQuality
import com.beltevik.sdk.processor.ProcessError
import com.beltevik.sdk.processor.ProcessItem
import com.beltevik.sdk.processor.ProcessorListener
import com.beltevik.sdk.processor.internal.job.JobExecutor
import java.io.File

/**
 *
 * Processing scope for file uploaded through the share SDK.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal object SlicingProcessor : JobExecutor(SlicingProcessor.PROCESSOR_NAME) {

    const val PROCESSOR_NAME = "SlicingProcessor"

    @JvmStatic
    @JvmOverloads
    fun prepareForUpload(
        file: File?,
        listener: ProcessorListener,
        quality: FyuseQuality? = null,
        maxResShare: Boolean? = null
    ): ProcessItem? {
        // A null file reports FILE_NOT_FOUND with no item and returns null, so no job is started.
        if (file == null) {
            DLog.error(PROCESSOR_NAME, "Unable to run prepareForUpload. File is null.")
            listener.onError(null, ProcessError.FILE_NOT_FOUND)
            return null
        }

        return FyuseProcessor.getInstance().prepareForViewing(file, object : ProcessorListener {

            override fun onError(item: ProcessItem, error: ProcessError) {
                listener.onError(item, error)
            }

            override fun onProcessComplete(item: ProcessItem) {

                // Quality and maxResShare are passed on as given, including null.
                val job = SliceProcessorJob.Builder(file, jobCallback)
                    .withQuality(quality)
                    .withMaxResShare(maxResShare).build()

                // The item returned by prepareForViewing wraps the submitted job, and the caller's
                // listener is handed to that slicing job.
                item.wrap(submit(job, listener))
            }

            override fun onProgress(item: ProcessItem, progress: Float) {
                listener.onProgress(item, progress)
            }
        })
    }

}
