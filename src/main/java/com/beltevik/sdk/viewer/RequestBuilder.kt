package com.beltevik.sdk.viewer

import com.beltevik.sdk.viewer.internal.ViewerContext
import com.beltevik.sdk.viewer.internal.load.model.FyuseData
import com.beltevik.sdk.viewer.internal.request.RequestOptions
import com.beltevik.sdk.viewer.internal.request.target.Target
import com.beltevik.sdk.viewer.internal.requests.FyuseRequest
import com.beltevik.sdk.viewer.view.FyuseView
import proguard.KeepPublic

/**
 * Collects what to load and how (resolution, quality, tags, listener), then starts the load into
 * a FyuseView or a target.
 */
@KeepPublic
class RequestBuilder internal constructor(
    private val context: ViewerContext,
    private val requestManager: RequestManager,
) {
  private var model: Any? = null
  private var options: RequestOptions = context.defaultRequestOptions
  private var listener: RequestListener? = null

  /** The file (a local fyuse) or the id (a remote fyuse) to load. */
  fun load(model: Any?): RequestBuilder {
    this.model = model
    return this
  }

  /** Loads every frame at full resolution instead of the thumbnail slice. */
  fun full(full: Boolean): RequestBuilder {
    options = options.copy(full = full)
    return this
  }

  fun quality(quality: Quality): RequestBuilder {
    options = options.copy(quality = quality)
    return this
  }

  fun loadTags(loadTags: Boolean): RequestBuilder {
    options = options.copy(loadTags = loadTags)
    return this
  }

  fun listener(listener: RequestListener?): RequestBuilder {
    this.listener = listener
    return this
  }

  fun into(view: FyuseView): Target<FyuseData> = into(view.target)

  /** Clears the target's previous request, then tracks and starts the new one. */
  fun <T : Target<FyuseData>> into(target: T): T {
    if (target.request != null) {
      requestManager.clear(target)
    }
    val request = FyuseRequest(context.engine, model, options, target, listener)
    target.request = request
    requestManager.track(target, request)
    return target
  }
}
