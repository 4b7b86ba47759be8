/*
 * Lists pixel formats, each paired with an integer that getValue returns; ImageCache passes these
 * formats to FyuseImage.matches.
 */
package app.codec.core;

import androidx.annotation.RestrictTo;

/**
 * Enumerates image pixel formats.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public enum PixelFormat {
  FLOW(5),
  RGBA8888(4),
  RGB565(2),
  PDQ(1);

  private final int value;

  PixelFormat(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
