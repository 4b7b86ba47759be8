/*
 * Listener contract whose extra callbacks have empty defaults, so an implementer overrides only
 * what it needs. The nested adapter extends the parent adapter and also gives onFrameIndex an
 * empty body.
 */
package com.beltevik.sdk.processor;

import com.beltevik.sdk.common.ext.internal.FyuseDataManager;

import proguard.KeepPublic;

/**
 * Listener that receives the processed images and the processing and slicing steps as well.
 */
@KeepPublic
public interface ProcessedImageListener extends ExtendedProcessorListener {

  @Override
  default void onFrameIndex(ProcessItem item, int frameIndex) {
  }

  default void onProcessingStarted(ProcessItem item, FyuseDataManager manager) {
  }

  default void onSliceProcessed(ProcessItem item, int sliceId) {
  }

  abstract class ProcessedImageListenerAdapter extends ExtendedProcessorListener.ProcessedImageListenerAdapter
      implements ProcessedImageListener {
    @Override
    public void onFrameIndex(ProcessItem item, int frameIndex) {
    }
  }
}
