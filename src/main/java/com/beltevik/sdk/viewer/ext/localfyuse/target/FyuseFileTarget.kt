/*
 * Load target that packs the loaded FyuseData into a single container file, rather than displaying
 * it, and reports the outcome through a Listener. Metadata from onMetadataReady is kept, and
 * onResourceReady falls back to its own resource only if no metadata arrived first. Packing runs
 * synchronously on the thread calling onResourceReady. It waits briefly for the data source to
 * complete, then writes the descriptor, thumbnail frame, tweening file and data file through
 * FyuseDataManager. Failures reach the listener via onFailed, and onSuccess receives the written
 * output file.
 */
package com.beltevik.sdk.viewer.ext.localfyuse.target

import android.graphics.drawable.Drawable
import app.concurrent.Timing
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.ext.internal.FyuseDataManager
import com.beltevik.sdk.viewer.ext.localfyuse.internal.FyuseBuilder
import com.beltevik.sdk.viewer.internal.load.model.FyuseData
import com.beltevik.sdk.viewer.internal.requests.Request
import com.beltevik.sdk.viewer.internal.request.target.Target
import com.beltevik.sdk.viewer.internal.tags.json.TagRepository
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import proguard.KeepPublic

@KeepPublic
open class FyuseFileTarget constructor(private val containerFile: File) : Target<FyuseData> {

  companion object { private const val TAG = "FyuseFileTarget" }

  private var fyuseData: FyuseData? = null
  private val lock = ReentrantLock()
  /**
   * Nothing in this class signals the condition, so each await simply runs out its 500 ms timeout.
   */
  private val condition = lock.newCondition()
  private var request: Request? = null

  var listener: Listener? = null

  override fun getRequest(): Request? { return request }

  override fun getWrappedObject(): Any { return containerFile }

  override fun setRequest(request: Request?) { this.request = request }

  override fun onDestroy() { }
  override fun onLoadCleared(placeholder: Drawable?) { }

  override fun onLoadFailed(errorDrawable: Drawable?) {
    listener?.onFailed(Exception("Failed to load provided resource"))
  }

  override fun onLoadStarted(placeholder: Drawable?) { }

  override fun onMetadataReady(resource: FyuseData) {
    fyuseData = resource
  }

  override fun onProcessingSliceProgress(frameNumber: Int, totalFrames: Int, resource: Any?) {
  }

  override fun onResourceReady(resource: FyuseData) {
    DLog.debug(TAG, "onResourceReady: $resource")
    try {
      if (this.fyuseData == null) {
        this.fyuseData = resource
      }

      val start = Timing.nowNanos()
      packFile()
      DLog.debug(TAG, "pack took: ${Timing.elapsedMillis(start)}")
    } catch (unhandled: Exception) {
      listener?.onFailed(unhandled)
      DLog.debug(TAG, "Exception in onResourceReady", unhandled)
    }
  }

  override fun onStart() { }

  override fun onStop() { }

  override fun onTagsDataReady(resource: TagRepository?) {
  }

  @Throws(Exception::class)
  private fun packFile() {
    val parentFile = containerFile.parentFile
    if (parentFile != null && !parentFile.exists()) {
      parentFile.mkdirs()
    }

    val fm = FyuseDataManager(containerFile)

    val data = fyuseData
    if (data == null) {
      listener?.onFailed(Exception("Unexpected null fyuseData"))
      DLog.error(TAG, "Unexpected null fyuseData")
      return
    }

    val source = data.getDataSource(null)
    if (source == null) {
      listener?.onFailed(Exception("Unexpected null data source"))
      DLog.error(TAG, "Unexpected null data source")
      return
    }

    // Give the data source up to three chances to finish downloading
    var count = 0
    // Polls at most three times, so the worst case waits about 1.5 seconds before giving up.
    lock.withLock {
      while (!source.isComplete() && count < 3) {
        count++
        DLog.debug(TAG, "Downloaded data is not complete yet, count: $count")
        condition.await(500, TimeUnit.MILLISECONDS)
      }
    }

    // A count of 3 alone is not a failure: a source that completes during the last wait still gets
    // packed.
    if (count == 3 && !source.isComplete()) {
      listener?.onFailed(Exception("Wait too long. Data is not completed"))
      return
    }

    val zipFile = source.dataFile()
    // Pack the descriptor, the thumbnail frame, the tweening data and the data file into the container
    fm.write(FyuseBuilder.toFyuse(data.descriptor),
        data.getFile(Math.max(0, data.getMagic()?.thumbnailIndex ?: data.firstFrameNumber)).file(), data.tweeningFile, zipFile)

    // Success is judged only by whether the output file exists afterward.
    if (fm.outputFile.exists()) {
      listener?.onSuccess(fm.outputFile)
    } else {
      listener?.onFailed(Exception("Could not write to target location"))
    }
  }

  @KeepPublic
  interface Listener {
    fun onFailed(exception: Exception)
    fun onSuccess(targetFile: File)
  }

}
