package com.beltevik.sdk.processor;

import proguard.KeepPublic;

/**
 * Generic callback for the process
 */
@KeepPublic
public interface ProcessorListener {

  /**
   * Error callback
   */
  void onError(ProcessItem item, ProcessError error);

  /**
   * Process complete callback
   */
  void onProcessComplete(ProcessItem item);

  /**
   * Progress callback
   */
  void onProgress(ProcessItem item, float progress);

}
