package com.beltevik.sdk.share.upload

import androidx.annotation.RestrictTo
import com.beltevik.sdk.share.util.sampleFrameIndices
import beltevik.vislib.Fyuse
import beltevik.vislib.FyuseSliceVec

/**
 *
 * Re-encoding strategy sampling frame indices across all frames of the fyuse.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class FyuseUploadJob(
    uploadDataManager: UploadDataManager,
    slices: FyuseSliceVec,
    callback: FyuseSlicer.SliceCallback,
    fyuseClass: Fyuse

) : ReencodeSliceStrategy(
        uploadDataManager,
        slices,
        callback,
        fyuseClass
    ) {

    companion object {

        /**
         * Uses the parent's class name.
         */
        val TAG = ReencodeSliceStrategy::class.java.simpleName

    }

    private val seekable = true

    /**
     * Computed once from the frame count at construction.
     */
    private val sliceIndices = sampleFrameIndices(fyuse.getFrameCount())

    /**
     * The last frame index, one below the frame count.
     */
    private val lastIndex = fyuse.getFrameCount() - 1

    override fun getSliceIndices() = sliceIndices

    override fun isSeekable() = seekable

    override fun getLastIndex() = lastIndex

}
