/*
 * A Request that also serves as the engine's callback. begin asks the engine for a LoadRequest,
 * and the engine reports metadata, tags, progress, the resource or a failure back through the
 * EngineCallback methods, which forward them to the target and the listener. pause and clear both
 * cancel the LoadRequest; clear also tells the target.
 */
package com.beltevik.sdk.viewer.internal.requests

import androidx.annotation.RestrictTo
import com.beltevik.sdk.viewer.FyuseException
import com.beltevik.sdk.viewer.RequestListener
import com.beltevik.sdk.viewer.TagsRequestListener
import com.beltevik.sdk.viewer.internal.Priority
import com.beltevik.sdk.viewer.internal.load.engine.Engine
import com.beltevik.sdk.viewer.internal.load.engine.LoadRequest
import com.beltevik.sdk.viewer.internal.load.model.FyuseData
import com.beltevik.sdk.viewer.internal.request.RequestOptions
import com.beltevik.sdk.viewer.internal.request.target.Target
import com.beltevik.sdk.viewer.internal.tags.json.TagRepository

/**
 * Loads one model into one target through the engine. A listener that returns true from
 * onResourceReady or onLoadFailed has handled the result and the target is not told.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class FyuseRequest(
    private val engine: Engine,
    internal val model: Any?,
    private val options: RequestOptions,
    private val target: Target<FyuseData>,
    private val listener: RequestListener?,
) : Request, Engine.EngineCallback {

  private enum class Status { PENDING, RUNNING, COMPLETE, FAILED, PAUSED, CLEARED }

  private var status = Status.PENDING
  private var loadRequest: LoadRequest? = null

  override fun begin() {
    // A running or complete request is not started twice; a pending, paused, failed or cleared one
    // starts a new load.
    if (status == Status.RUNNING || status == Status.COMPLETE) {
      return
    }
    status = Status.RUNNING
    target.onLoadStarted(null)
    if (model == null) {
      // A null model fails at once, after the target has already been told the load started.
      onLoadFailed(FyuseException("Model must not be null"))
      return
    }
    loadRequest = engine.load(model, options.full, options.loadTags, Priority.NORMAL, this)
  }

  override fun pause() {
    // Pausing drops the LoadRequest, so a later begin starts a fresh engine load.
    cancel()
    status = Status.PAUSED
  }

  override fun clear() {
    if (status == Status.CLEARED) {
      return
    }
    cancel()
    target.onLoadCleared(null)
    status = Status.CLEARED
  }

  override fun isRunning() = status == Status.RUNNING

  override fun isComplete() = status == Status.COMPLETE

  private fun cancel() {
    loadRequest?.cancel()
    loadRequest = null
  }

  override fun onMetadataReady(data: FyuseData) {
    target.onMetadataReady(data)
  }

  override fun onResourceReady(data: FyuseData) {
    status = Status.COMPLETE
    // Comparing with true also covers a null listener, so the target gets the data unless a
    // listener returns true.
    if (listener?.onResourceReady(model) != true) {
      target.onResourceReady(data)
    }
  }

  override fun onTagsReady(repository: TagRepository?) {
    target.onTagsDataReady(repository)
    (listener as? TagsRequestListener)?.onTagsReady(repository)
  }

  override fun onProgress(current: Int, max: Int, preview: Any?) {
    target.onProcessingSliceProgress(current, max, preview)
    if (max > 0) {
      // Progress is a whole percent; for example, 3 of 8 gives 300 / 8 = 37. A max of zero is not
      // passed on, which avoids dividing by zero.
      listener?.onProgress(current * 100 / max)
    }
  }

  override fun onLoadFailed(e: FyuseException) {
    status = Status.FAILED
    if (listener?.onLoadFailed(e, model) != true) {
      target.onLoadFailed(null)
    }
  }
}
