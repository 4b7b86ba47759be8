package com.beltevik.sdk.viewer.internal.analytics

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.internal.events.EventBus
import com.beltevik.sdk.viewer.internal.load.model.FyuseData

/**
 * Sends tilt counts as TiltEvents, and follows which fyuses are on screen: a shown fyuse gets a
 * counter, a hidden one has its count flushed.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
object TiltsReporter {

  @JvmStatic
  fun report(uid: String, count: Int) {
    EventBus.getInstance().post(TiltEvent(uid, count))
  }

  /** The fyuse is shown in a view of the given size. */
  @JvmStatic
  fun report(data: FyuseData, width: Int, height: Int, tag: String) {
    if (width > 0 && height > 0) {
      TiltsCollector.getCounter(data.uniqueId)
    }
  }

  /** The fyuse is no longer shown. */
  @JvmStatic
  fun report(data: FyuseData, tag: String) {
    TiltsCollector.flushCounter(TiltsCollector.getCounter(data.uniqueId))
  }
}
