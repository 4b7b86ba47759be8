package app.codec.core;

import androidx.annotation.RestrictTo;

/**
 * Interface representing an encoder that writes an [ImageData] to a [CacheFile].
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface Encoder {
  boolean isSupported(int inputHint);

  /**
   * Writes data into store. Any failure surfaces as a thrown Exception.
   */
  void write(ImageData data, CacheFile store) throws Exception;
}
