/*
 * Defines a callback interface that adds descriptor, data, frame index, image and state
 * notifications to the basic error, progress and completion callbacks of ProcessorListener. The
 * nested abstract adapter gives every method of both interfaces an empty body, so a subclass
 * overrides only the callbacks it needs. Its use is limited to the library group by the RestrictTo
 * annotation.
 */
package com.beltevik.sdk.processor;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.ext.FyuseDescriptor;
import com.beltevik.sdk.common.ext.internal.FyuseDataManager;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface ExtendedProcessorListener extends ProcessorListener {
  void onDataAvailable(ProcessItem item, FyuseDataManager manager);

  void onDescriptorReady(@Nullable ProcessItem item, @Nullable FyuseDescriptor descriptor);

  void onFrameIndex(ProcessItem item, int frameIndex);

  /**
   * The item itself is not annotated, but the bitmap and the matrix may each arrive as null.
   */
  void onImageReady(ProcessItem item, int i, int mapped, @Nullable Bitmap bitmap, @Nullable Matrix mat);

  void onStateChanged(ProcessItem item, int state);

  /**
   * Because all eight callbacks are already implemented, adding a method to either interface means
   * adding an empty override here too, or every adapter subclass stops compiling.
   */
  abstract class ProcessedImageListenerAdapter implements ExtendedProcessorListener {
    @Override
    public void onDataAvailable(ProcessItem item, FyuseDataManager manager) {
    }

    @Override
    public void onDescriptorReady(@Nullable ProcessItem item, @Nullable FyuseDescriptor descriptor) {
    }

    @Override
    public void onError(ProcessItem item, ProcessError error) {
    }

    @Override
    public void onFrameIndex(ProcessItem item, int frameIndex) {
    }

    @Override
    public void onImageReady(ProcessItem item, int i, int mapped, Bitmap bitmap, Matrix mat) {
    }

    @Override
    public void onProcessComplete(ProcessItem item) {
    }

    @Override
    public void onProgress(ProcessItem item, float progress) {
    }

    @Override
    public void onStateChanged(ProcessItem item, int state) {
    }
  }
}
