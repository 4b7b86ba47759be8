/*
 * Integer event codes and a main-thread callback for pipeline events; BasePipeline posts
 * EVENT_NEW_BUNDLE on every frame result.
 */
package com.beltevik.sdk.common.ext.internal.compute.pipeline;

import androidx.annotation.MainThread;
import androidx.annotation.RestrictTo;

import proguard.KeepLib;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@KeepLib
public interface ARPipelineListener {

  int EVENT_TO_CLOSE = 1;
  int EVENT_TO_FAR = 2;
  int EVENT_NEW_BUNDLE = 3;
  int EVENT_ARM_UP = 4;

  @MainThread
  void onEvent(int event, String message, Object data);

}
