package app.codec.core;

import androidx.annotation.RestrictTo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

/**
 * Wraps an image buffer together with its dimensions, row stride and type.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class ImageData {
  /**
   * Values for the type argument, kept as flags.
   */
  public static final int TYPE_PRIMARY = 0;

  public static final int TYPE_SECONDARY = 1;

  /**
   * Marks the type values of an ImageData.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Hint {
  }

  private ByteBuffer buffer;
  private int width;
  private int height;
  private int stride;
  private int flags;

  /**
   * Construct a wrapper for image buffer.
   * @param buffer the image buffer
   * @param width the image width
   * @param height the image height
   * @param stride the row stride
   * @param type @Hint values
   */
  public ImageData(ByteBuffer buffer, int width, int height, int stride, int type) {
    // Stores the arguments as given. Nothing checks stride against width or the buffer capacity
    // against stride * height.
    this.buffer = buffer;
    this.width = width;
    this.height = height;
    this.stride = stride;
    this.flags = type;
  }

  public ByteBuffer getBuffer() {
    return buffer;
  }

  public int getWidth() {
    return width;
  }

  public int getStride() {
    return stride;
  }

  /**
   * Returns the type passed to the constructor, TYPE_PRIMARY or TYPE_SECONDARY.
   */
  public int getFlags() {
    return flags;
  }

  public int getHeight() {
    return height;
  }
}
