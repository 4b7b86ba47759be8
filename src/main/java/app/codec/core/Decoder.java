package app.codec.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Interface representing a decoder that takes a cache file and turns that into an image.
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface Decoder<T, I extends FyuseImage> {
  boolean isSupported(int inputHint);

  /**
   * The file must not be null.
   */
  int[] getSizes(@NonNull CacheFile file);

  /**
   * May return null, so callers must check the result before using it.
   */
  @Nullable
  FyuseImage decode(CacheFile file, I image, T options, int width, int height);
}
