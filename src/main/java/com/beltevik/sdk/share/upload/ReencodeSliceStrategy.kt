package com.beltevik.sdk.share.upload

import androidx.annotation.RestrictTo
import beltevik.vislib.Fyuse
import beltevik.vislib.FyuseSliceVec

/**
 * Re-encodes the slices from the processed frames of the fyuse, up to [getLastIndex].
 * Subclasses choose the frames ([getSliceIndices]) and the last one.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal open class ReencodeSliceStrategy(
    uploadDataManager: UploadDataManager,
    slices: FyuseSliceVec,
    callback: FyuseSlicer.SliceCallback,
    @JvmField protected val fyuse: Fyuse
) : SliceEncoder(uploadDataManager, slices, callback, fyuse) {

    open fun getSliceIndices(): List<Int> = (getStartFrame()..getLastIndex()).toList()

    open fun isSeekable() = false

    open fun getLastIndex() = super.getEndFrame()

    override fun getEndFrame() = getLastIndex()
}
