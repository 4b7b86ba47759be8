package com.beltevik.sdk.camerax.frame;

import androidx.annotation.Nullable;

import com.beltevik.sdk.common.ext.FyuseCameraFrame;

/**
 * Callback that receives a camera frame, which may be null.
 * */
public interface FrameListener {

  /**
   * Implementations must handle a null frame, which the annotation allows.
   */
  void onFrame(@Nullable FyuseCameraFrame frame);

}
