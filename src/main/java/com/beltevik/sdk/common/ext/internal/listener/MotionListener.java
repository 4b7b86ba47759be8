/*
 * Declares callbacks that receive a data manager on events and with yaw and pitch positions, plus
 * plain timestamps and timestamps of dropped frames.
 */
package com.beltevik.sdk.common.ext.internal.listener;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.ext.internal.FyuseDataManager;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface MotionListener {
  void onEvent(FyuseDataManager dataManager);
  void onPosition(FyuseDataManager dataManager, double yaw, double pitch);
  void onTimestamp(long timestamp);
  /** The recording dropped the frame with this timestamp (ns). */
  void onFrameDropped(long timestamp);
}
