/*
 * Wraps an Android Context so viewer code can reach the registry, default request options and
 * engine through one object, along with a Handler created for each instance.
 */
package com.beltevik.sdk.viewer.internal

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler

import androidx.annotation.RestrictTo

import app.concurrent.MainHandler
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.viewer.internal.load.engine.Engine
import com.beltevik.sdk.viewer.internal.request.RequestOptions

@RestrictTo(RestrictTo.Scope.LIBRARY)
class ViewerContext(
    context: Context,
    val registry: Registry,
    val defaultRequestOptions: RequestOptions,
    val engine: Engine,
) :
    ContextWrapper(context) {

  val handler: Handler = MainHandler()

  /**
   * Memory-trim levels are only logged here; nothing is released.
   */
  fun onTrimMemory(level: Int) {
    DLog.e("FyuseContext", "onTrimMemory $level is not handled")
  }
}
