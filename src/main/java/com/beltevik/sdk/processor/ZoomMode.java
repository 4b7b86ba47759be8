package com.beltevik.sdk.processor;

import proguard.KeepPublic;

/**
 * Modes that indicate the expected zoom modes of the fyuse
 */
@KeepPublic
public enum ZoomMode {
  /*
   * No zoom available
   */
  NONE,
  /**
   * Full zoom available
   */
  FULL,
  /**
   * Full zoom, but no zoom for 360 degree fyuses
   */
  FULL_WITH_NONE_FOR_360
}
