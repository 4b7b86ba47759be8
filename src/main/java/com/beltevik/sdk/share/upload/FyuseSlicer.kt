package com.beltevik.sdk.share.upload

import androidx.annotation.IntDef
import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.ext.filter.chain.FilterChainParser
import com.beltevik.sdk.common.ext.filter.internal.impl.FilterList
import com.beltevik.sdk.common.ext.internal.FyuseDataManager
import com.beltevik.sdk.common.ext.internal.util.InternalFyuseUtils
import com.beltevik.sdk.common.internal.coroutines.CoroutineErrorHandlers
import com.beltevik.sdk.common.internal.coroutines.FileUtils
import com.beltevik.sdk.processor.FyuseQuality
import com.beltevik.sdk.processor.ProcessError
import com.beltevik.sdk.processor.internal.job.MainFrameHelper
import com.beltevik.sdk.share.util.sampleFrameIndices
import beltevik.vislib.Fyuse
import beltevik.vislib.FyuseSize
import kotlin.annotation.AnnotationRetention.SOURCE
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Slices up the Fyuse file into chunks of small mp4 files.
 *
 * Instantiating an instance of this class will provide access to said functionality.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class FyuseSlicer(
    dataManager: FyuseDataManager,
    private val callback: SliceCallback,
    private val quality: FyuseQuality?,
    maxResShare : Boolean?
) {

  // Filter objects are responsible to apply real time effects on each frame to be encoded.
  private val filterChain = FilterList()
  private val dataManager = UploadDataManager(dataManager)
  val scope: CoroutineScope = CoroutineScope(
    SupervisorJob() + Dispatchers.IO + CoroutineErrorHandlers.exceptionHandler
  )
  /**
   * A null flag counts as false.
   */
  private val maxResUpload = maxResShare != null && maxResShare
  private var running = false


  /**
   * Prepares a Fyuse object for slicing.
   *
   * The method sets the device name if needed, sets the version and attaches
   * the fyuse to the data manager.
   *
   * @param fyuse The fyuse to prepare
   * @param callback The callback informed of the number of slices.
   * @return The number of slices created for this fyuse object
   */
  private fun prepareFyuse(fyuse: Fyuse, callback: SliceCallback): Int {
    // The device name is only filled in when it is the empty string.
    if ("" == fyuse.getDeviceName()) {
      fyuse.setDeviceName(FileUtils.getDeviceName())
    }
    fyuse.setSdkVersion(FyuseSDK.getVersion())
    dataManager.attachFyuse(fyuse)
    DLog.debug(TAG, "Number of highResolutionSlices: " + fyuse.getHighResolutionSliceCount())
    callback.onSlicesCounted(fyuse.getHighResolutionSliceCount())
    return fyuse.getHighResolutionSliceCount()
  }

  /***
   * Slices out the fyuse object into mp4 files for upload
   *
   * This happens in several steps:
   * - The target size is resolved from the selected quality.
   * - Existing slice files are deleted and the slice list of the fyuse is rebuilt.
   * - A strategy is selected depending on the stabilized file, the filters and the quality.
   * - The strategy is launched asynchronously and its result is reported to the callback.
   */
  private fun runSlicing(fyuse: Fyuse) {
    val targetSize = FyuseQuality.resolveProcessingSize(
        fyuse.getSize().width.toInt(),
        fyuse.getSize().height.toInt(),
        quality
    )
    val originalHeight = fyuse.getSize().height.toDouble()
    fyuse.setProcessingSize(FyuseSize(targetSize.width, targetSize.height))
    val targetWidth = targetSize.width
    val targetHeight = targetSize.height

    if (!callback.isActive()) {
      callback.onError(ProcessError.USER_CANCEL_REQUEST.withCustomMessage("not started"))
      return
    }

    running = true

    DLog.debug(TAG, "Run() called")

    val strategyFileExists = dataManager.stabilizedFile.exists()
    dataManager.deleteSliceFiles()

    // Allow max res upload if the stabilized file exists and the target size is big enough
    val shouldMaxResUpload = strategyFileExists && maxResUpload &&
        max(targetWidth, targetHeight) >= 2280
    val sliceList = MainFrameHelper.sliceFrames(
        fyuse,
        strategyFileExists && filterChain.isEmpty(),
        shouldMaxResUpload
    )

    // Old slices are removed before the new list is added, so a repeated run does not append
    // duplicates.
    fyuse.clearSlices()

    // The settings are read before prepareFyuse and written back after it, so they stay as they
    // were before the slice list was rebuilt.
    val settings = fyuse.getSliceSettings()

    // max res upload uses a single slice covering all sampled frames
    if (shouldMaxResUpload) {
      DLog.debug(TAG, "Enabled max res upload")
      val frames = sampleFrameIndices(settings)
      // Max res needs sliceFrames to return at least one slice. Only that first slice is rewritten
      // to cover every sampled frame.
      val slice = sliceList[0]

      slice.start_frame = 0 // First position
      // With 90 sampled frames, the slice and the fyuse both span frames 0 to 89.
      slice.end_frame = frames.size - 1
      fyuse.setNumberOfFrames(frames.size)
      fyuse.setNumberOfUploadFrames(frames.size)
      fyuse.setStartFrame(0)
      fyuse.setEndFrame(frames.size - 1)
    }
    for (index in 0L until sliceList.size().toLong()) {
      fyuse.addSlice(sliceList[index.toInt()])
    }
    // The count is taken now and passed to onSliceStatus when the job ends.
    val countSlices = fyuse.getHighResolutionSliceCount()

    // Our fyuse is updated with the new slices and ready to be encoded, now we configure the
    // fyuse for uploading
    prepareFyuse(fyuse, callback)

    // restore settings to fyuse
    fyuse.setSliceSettings(settings)

    // If we have an existing stabilized video it is possible to use one of the following encode
    // strategies: copy or re-encode in other cases a brand new video needs to be generated.
    val job: AbstractUploadJob =
        if (strategyFileExists) {
          // The order matters. Max res wins over the muxer, and any other case with a stabilized
          // file is re-encoded.
          when {
            shouldMaxResUpload -> FyuseUploadJob(
                uploadDataManager = dataManager,
                slices = sliceList,
                callback = callback,
                fyuseClass = fyuse
            )

            (filterChain.isEmpty() && fyuse.getModificationCount() <= 0) &&
                (quality == FyuseQuality.QUALITY_UNCHANGED ||
                    originalHeight.toInt() == targetSize.height) ->
              SliceMuxer(dataManager, sliceList, callback)

            else ->
              ReencodeSliceStrategy(dataManager, sliceList, callback, fyuse)
          }
        } else {
          // Without a stabilized file, a new video is always encoded.
          SliceEncoder(dataManager, sliceList, callback, fyuse)
        }
    // Launch the job asynchronously
    scope.launch {
      val code = job.process()
      DLog.debug(TAG, "slicing done")
      val message = when {
        isCallbackCancelled -> "sliceVideo() cancelled!"
        code == STATUS_FAILED -> "sliceVideo() failed!"
        code == STATUS_BUSY -> "sliceVideo() busy!"
        code == STATUS_SUCCESS -> "sliceVideo() succeeded!"
        else -> "sliceVideo() unknown!"
      }
      DLog.debug(TAG, message)
      callback.onSliceStatus(code, countSlices)
      running = false
    }
  }

  // This function clears slices from the fyuse object
  private fun Fyuse.clearSlices(): Fyuse {
    // Index 0 is removed repeatedly until the count reaches zero, so no index is skipped while the
    // list shrinks.
    while (getHighResolutionSliceCount() > 0) {
      removeSlice(0)
    }
    return this
  }

  val isCallbackCancelled: Boolean
    get() = callback.isCancelled()

  /**
   * Start the slicing operation
   */
  fun startSlicing() {
    // If the run is already cancelled, this returns without any callback.
    if (isCallbackCancelled) return
    try {
      val status = dataManager.prepareWorkspace()
      // Status 2, 3 and 4 end the run through onError; any other status goes on to slicing.
      val error: ProcessError? = when (status) {
        2 -> ProcessError.NOT_ENOUGH_SPACE
        3 -> ProcessError.FILE_NOT_FOUND
        4 -> ProcessError.CORRUPT_DATA.withCustomMessage("Did not decompose")
        else -> dataManager.bundle.fyuse?.let { fyuse ->
          val filters = InternalFyuseUtils.loadFilters(fyuse, FilterChainParser())
          filterChain.addFilters(filters)
          runSlicing(fyuse)
          // This return skips the onError below once slicing has been launched.
          return
        } ?: ProcessError.CORRUPT_DATA.withCustomMessage("Null fyuse")
      }
      callback.onError(error)
    } catch (exception: Exception) {
      // Any exception thrown before launch is reported as CORRUPT_DATA through onError.
      DLog.error(TAG, "Unexpected exception.", exception)
      callback.onError(ProcessError.CORRUPT_DATA.withCustomMessage(exception))
    }
  }

  @Throws(IllegalStateException::class)
  fun cancelSlicing() {
  }

  /**
   * open = true lets other ints through. They are logged as unknown and fail as CORRUPT_DATA in
   * the job.
   */
  @IntDef(value = [STATUS_FAILED, STATUS_BUSY, STATUS_SUCCESS], open = true)
  @Retention(SOURCE)
  /**
   * Result of the slicing job, this is communicated to via the callback.onSliceStatus method.
   */
  annotation class SliceResult

  internal interface SliceCallback {
    fun onSlicesCounted(numberOfSlices: Int)
    fun onSliceStatus(@SliceResult status: Int, numSlices: Int)
    fun onError(error: ProcessError?)
    fun isActive(): Boolean
    fun onSliceDone(slice: Int)
    fun onSliceProgress(currentFrame: Int, totalFrames: Int)
    fun isCancelled(): Boolean
    fun getQuality(): FyuseQuality?
  }

  companion object {
    val TAG: String = FyuseSlicer::class.java.simpleName

    /** Slicing succeeded.  */
    const val STATUS_SUCCESS = 1

    /** Slicing failed.  */
    const val STATUS_FAILED = -1

    /** The slicer is busy.  */
    const val STATUS_BUSY = 0
  }

}
