/*
 * Declares the image contract shared by the codecs and the cache. ImageCache relies on getSize in
 * bytes, on getTimestamp in milliseconds for staleness, and on isValid, matches and supportsType
 * for reuse, and it calls close when discarding; FyuseFrameSet uses copy and recycle.
 */
package app.codec.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.nio.ByteBuffer;

/**
 * Common interface of the images handled by the decoders and the image cache.
 */

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface FyuseImage<INPUT, OUTPUT> {
  /**
   * Color formats of an image.
   */
  enum ColorFormat {
    RGBA, YUV, FLOW
  }

  void close();

  boolean supportsType(Class inputType);

  boolean matches(int imageWidth, int imageHeight, PixelFormat pixelFormat);

  FyuseImage<INPUT, OUTPUT> recycle();

  boolean isMutable();

  int getRowStride();

  int getSize();

  FyuseImage<INPUT, OUTPUT> copy();

  @Nullable
  String getTag();

  ColorFormat getFormat();

  FyuseImage<INPUT, OUTPUT> setLabel(String label);

  ByteBuffer process(@Nullable ByteBuffer buffer);

  @Nullable
  INPUT getInput();

  void setInput(@NonNull INPUT input);

  OUTPUT getOutput();

  boolean isValid();

  int getHash();

  boolean isReady();

  long getTimestamp();

  void setEnabled(boolean enabled);

  void setLevel(int index);
}
