/*
 * Runs slicing for one fyuse as a queued process job: process() checks the container's state
 * level, then builds a FyuseSlicer whose callback turns slicer events into listener notifications
 * and into finishProcessing() or fail(). The JobQueue is held only while slicing is started;
 * FyuseSlicer encodes in its own coroutine, so onSliceStatus usually arrives after process() has
 * returned. The fields started, state and slicer, and the gate sliceStore, are shared between
 * process() and the callback.
 */
package com.beltevik.sdk.share.upload

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import com.beltevik.sdk.processor.FyuseQuality
import com.beltevik.sdk.processor.ProcessError
import com.beltevik.sdk.processor.ProcessItem
import com.beltevik.sdk.processor.ProcessItem.ProcessState
import com.beltevik.sdk.processor.ProcessItem.ProcessState.READY_FOR_UPLOAD
import com.beltevik.sdk.processor.ProcessItem.ProcessState.READY_FOR_VIEW
import com.beltevik.sdk.processor.ProcessedImageListener
import com.beltevik.sdk.processor.internal.job.Job2
import com.beltevik.sdk.processor.internal.job.JobQueue
import com.beltevik.sdk.processor.internal.job.ProcessJob
import com.beltevik.sdk.share.upload.FyuseSlicer.SliceCallback
import com.beltevik.sdk.share.util.ActivationGate
import java.io.File

/**
 * This class contains the slicing job.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal open class SliceProcessorJob(builder: Builder) :
    ProcessJob<SliceProcessorJob.Builder>(builder) {

  //user selected quality
  private val quality: FyuseQuality? = builder.quality
  private val maxResShare: Boolean? = builder.maxResShare
  //currently running slicer
  private var slicer: FyuseSlicer? = null
  /**
   * Acquired through isSlicerBusy when the slicer asks isActive() before running, and released in
   * onSliceStatus; if acquire fails, the slicer reports USER_CANCEL_REQUEST with "not started" and
   * never calls onSliceStatus.
   */
  private val sliceStore = ActivationGate()
  /**
   * Set once process() begins, so items added later still get onProcessingStarted from addItem.
   */
  private var started = false
  private var state: ProcessState = ProcessState.READY_FOR_VIEW

  private fun releaseSlicer() { sliceStore.release() }

  override fun computeJobId(builder: Builder?): String {
    // The id depends only on the fyuse path, so two slice jobs for the same path get the same id,
    // for example "<path>::READY_FOR_UPLOAD".
    return closer.path + "::" + ProcessState.READY_FOR_UPLOAD
  }

  override fun onStart() {
    sliceStore.awaitIdle(true)
  }

  override fun addItem(item: ProcessItem) {
    super.addItem(item)
    // Items added after notifyStarted() ran would otherwise never hear that processing began.
    if (started) {
      (item.listener as? ProcessedImageListener)?.onProcessingStarted(item, closer)
    }
  }

  override fun process() {
    // Checked before acquiring the JobQueue so a job cancelled while queued never takes it.
    if (cancelled) {
      fail(ProcessError.USER_CANCEL_REQUEST)
      return
    }

    JobQueue.getInstance().acquire()

    try {
      started = true
      notifyStarted()

      // The state is re-read from the fyuse's container type. Only a fyuse at the READY_FOR_VIEW level
      // is sliced; any other level fails the job.
      state = ProcessState.interpret(closer.bundle.containerType)

      // Levels are compared rather than states, so any state sharing READY_FOR_VIEW's level is
      // sliced too.
      if (state.level == READY_FOR_VIEW.level) {
        if (cancelled) {
          fail(ProcessError.USER_CANCEL_REQUEST)
        } else {
          startSlicing()
        }
      } else {
        fail(ProcessError.UNEXPECTED.withCustomMessage("can not be sliced"))
      }
    } catch (ex: Exception) {
      // Any exception while starting becomes a generic UNEXPECTED failure, and the finally block
      // still releases the JobQueue.
      fail(ProcessError.UNEXPECTED.withCustomMessage("Unable to process"))
    } finally {
      JobQueue.getInstance().release()
    }
  }

  /**
   * Do something before cancelling the job run.
   */
  override fun onCancel() {
    slicer?.cancelSlicing()
    unregister()
  }

  protected val isSlicerBusy: Boolean
    get() = sliceStore.acquire()

  @VisibleForTesting
  open fun createSlicer(callback: SliceCallback): FyuseSlicer? {
    return FyuseSlicer(closer, callback, quality,maxResShare)
  }

  /**
   * starts to slice the fyuse
   */
  private fun startSlicing() {
    slicer = createSlicer(object : SliceCallback {
      override fun isCancelled() = cancelled

      override fun getQuality() = quality

      // Each call tries to acquire sliceStore, so it is not a read-only check.
      override fun isActive() = isSlicerBusy

      override fun onSliceProgress(currentFrame: Int, totalFrames: Int) {
        if (!cancelled) {
          notifyProgress(totalFrames, currentFrame)
        }
      }

      override fun onSliceDone(slice: Int) {
        if (!cancelled) {
          notifySliceDone(slice)
        }
      }

      // The gate is released before success or failure is reported, whatever the status.
      override fun onSliceStatus(status: Int, numSlices: Int) {
        releaseSlicer()
        if (status == FyuseSlicer.STATUS_SUCCESS) {
          state = READY_FOR_UPLOAD
          finishProcessing()
        } else {
          fail(
              when {
                // Cancellation is checked first, so a cancelled job reports USER_CANCEL_REQUEST
                // even when the status is BUSY or FAILED.
                isCancelled() -> ProcessError.USER_CANCEL_REQUEST
                status == FyuseSlicer.STATUS_BUSY -> ProcessError.SHARE_PROCESSOR_BUSY
                else -> ProcessError.CORRUPT_DATA.withCustomMessage("could not slice")
              }
          )
        }
      }

      override fun onSlicesCounted(numberOfSlices: Int) {
        notifySliceCount(numberOfSlices)
      }

      override fun onError(error: ProcessError?) {
        if (error != null) {
          fail(error)
        }
      }
    }).also { it?.startSlicing() }
  }

  @VisibleForTesting
  fun finishProcessing() {
    // The state is set here as well because finishProcessing() can be called directly, not only
    // from onSliceStatus.
    state = READY_FOR_UPLOAD
    unregister()

    items.forEach {
      it.listener?.onProcessComplete(it)
    }
  }

  override fun getState() = state

  private fun notifySliceCount(numberOfSlices: Int) {
    items.forEach {
      (it.listener as? ProcessedImageListener)?.onStateChanged(it, numberOfSlices)
    }
  }

  private fun notifyStarted() {
    items.forEach {
      (it.listener as? ProcessedImageListener)?.onProcessingStarted(it, closer)
    }
  }

  private fun notifyProgress(total: Int, frame: Int) {
    items.forEach {
      it.listener?.let { l ->
        if (l is ProcessedImageListener) {
          l.onImageReady(it, frame, total, null, null)
        } else {
          // Plain listeners get a percentage: frame 30 of total 60 gives 50; coerceAtLeast(1)
          // keeps a total of 0 from dividing by zero.
          l.onProgress(it, frame.toFloat() / total.coerceAtLeast(1) * 100)
        }
      }
    }
  }

  private fun notifySliceDone(sliceNumber: Int) {
    items.forEach {
      (it.listener as? ProcessedImageListener)?.onFrameIndex(it, sliceNumber)
    }
  }

  companion object {
    private const val TAG = "FyuseProcessorJob"
  }

  /**
   * Builder class for the Processing job.
   */
  class Builder(file: File, jobDoneListener: Job2.Callback) :
      ProcessJob.Builder<Builder, SliceProcessorJob>(file, jobDoneListener) {

    var quality: FyuseQuality? = null
    var maxResShare: Boolean? = null

    override fun self(): Builder {
      return this
    }

    /**
     * Set the quality for slices.
     *
     * Depending on which quality is selected, certain strategies
     * are used in which video rendering scheme is employed.
     */
    fun withQuality(quality: FyuseQuality?): Builder {
      this.quality = quality
      return this
    }

    fun withMaxResShare(maxResShare: Boolean?): Builder {
      this.maxResShare = maxResShare
      return this
    }

    override fun createJob(): SliceProcessorJob {
      return SliceProcessorJob(this)
    }
  }

}
