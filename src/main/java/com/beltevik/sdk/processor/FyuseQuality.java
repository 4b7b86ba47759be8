package com.beltevik.sdk.processor;

import com.beltevik.sdk.common.ext.Size;

import proguard.KeepLib;

@KeepLib
public enum FyuseQuality {
  // Standard Quality - 480p
  QUALITY_SD(480),

  // HD - 720p
  QUALITY_STANDARD_HD(720),

  // Full HD - 1080p
  QUALITY_FULL_HD(1080),

  // Quad HD - 1440p
  QUALITY_QUAD_HD(1440),

  // 4K - 2448 pixels high
  QUALITY_4K(2448),

  // Original size, no height limit
  QUALITY_UNCHANGED(Integer.MAX_VALUE);
  int heightLimitation;

  FyuseQuality(int heightLimitation) {
    this.heightLimitation = heightLimitation;
  }

  /**
   * Returns max when the height reaches its limit. Otherwise it returns the highest quality whose
   * limit the height reaches. For example, height 1000 with FULL_HD gives STANDARD_HD. A height
   * below 480 also gives STANDARD_HD, not SD.
   */
  private static FyuseQuality resolveHighestSupportedQuality(int height, FyuseQuality max) {
    if (height >= max.heightLimitation) {
      return max;
    } else if (max == QUALITY_UNCHANGED) {
      return max;
    }

    for (int i = values().length - 1; i >= 0; --i) {
      if (height >= values()[i].heightLimitation) {
        return values()[i];
      }
    }
    return QUALITY_STANDARD_HD;
  }

  public static Size resolveProcessingSize(int originalWidth, int originalHeight, FyuseQuality maxSupportedQuality) {
    if (maxSupportedQuality == QUALITY_UNCHANGED) {
      return new Size(originalWidth, originalHeight);
    }
    FyuseQuality finalQuality;
    if (maxSupportedQuality == null) {
      finalQuality = QUALITY_STANDARD_HD;
    } else {
      finalQuality = maxSupportedQuality;
    }
    // Width is scaled from the chosen height. For example, 1920x1080 with STANDARD_HD gives
    // 1280x720. 1001x1080 gives 667.3, which truncates to 667 and is bumped to 668.
    double originalAspectRatio = originalWidth * 1d / originalHeight; // * 1d to force floating point division
    int height = resolveHighestSupportedQuality(originalHeight, finalQuality).heightLimitation;
    int width = (int) (height * originalAspectRatio);

    // Keep the width even: an odd width is increased by one
    if (width % 2 != 0) {
      ++width;
    }
    return new Size(width, height);
  }

  @Override
  public String toString() {
    return this.name() + " (" + this.heightLimitation + ")";
  }
}
