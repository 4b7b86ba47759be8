package com.beltevik.sdk.processor;

import com.beltevik.sdk.common.ext.FyuseDescriptor;

/**
 * The default {@link FrameExtractorInterface}, reading the frames of the described fyuse.
 */
public class FrameExtractor implements FrameExtractorInterface {

  private final FyuseDescriptor descriptor;

  public FrameExtractor(FyuseDescriptor descriptor) {
    this.descriptor = descriptor;
  }
}
