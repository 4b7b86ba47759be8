/*
 * Wraps a native PDQImage as a reference-counted, reusable cache image. copy and recycle raise and
 * lower a usage count. close frees the native image only when that count is zero or below, and
 * matches offers the wrapper for reuse under the same condition. obtainFromCache takes a matching
 * wrapper from ImageCache and hands it, with its current image, to the decoder. Most accessors are
 * synchronized and return 0, null or false once the wrapper is closed.
 */
package com.beltevik.sdk.viewer.internal.codec.pdq;

import app.codec.core.CacheFile;
import app.codec.core.Decoder;
import app.codec.core.FyuseImage;
import app.codec.core.ImageCache;
import app.codec.core.PixelFormat;

import android.opengl.GLES30;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.internal.opengl.Texture2D;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.mtnwrw.pdqimg.ConversionService;
import org.mtnwrw.pdqimg.PDQImage;

import proguard.KeepName;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@KeepName
public class PDQFyuseImage implements FyuseImage<PDQImage, PDQImage> {
  private static final String TAG = "PDQFyuseImage";
  /**
   * While set, construction, setInput and close share creationCounter: the 51st call since the
   * last reset logs the circulation count and resets the counter to 0.
   */
  private static final boolean DEBUG = true;

  private String imageId;

  private PDQImage image;
  private boolean closed = false;
  private boolean flagged = false;
  private boolean hashOverridden = false;
  private int hashCodeValue = 0;
  /**
   * Outstanding copies; copy increments, recycle decrements and setInput resets it to 0.
   */
  private AtomicInteger usageCount = new AtomicInteger(0);
  private long timestamp = 0;

  /**
   * Incremented per construction; decremented by close, finalize, or setInput(null).
   */
  private static final AtomicInteger imagesInCirculation = new AtomicInteger(0);
  private static final AtomicInteger creationCounter = new AtomicInteger(0);

  @Nullable
  public static PDQFyuseImage obtainFromCache(Decoder<PDQImage, PDQFyuseImage> decoder,
                                              CacheFile cacheFile, int sampleSize,
                                              int size, PixelFormat format) {
    final ImageCache imageCache = ImageCache.INSTANCE;
    PDQFyuseImage cachedImage = (PDQFyuseImage) imageCache.takeMatching(sampleSize, size, format, PDQImage.class);
    // With no cache match both the wrapper and its input are null; otherwise the decoder receives
    // the wrapper together with its current PDQImage.
    return (PDQFyuseImage) decoder.decode(cacheFile, cachedImage, cachedImage != null ? cachedImage.getInput() : null,
        sampleSize, size);
  }

  public static int[] getPlaneSizes(Decoder<PDQImage, PDQFyuseImage> decoder, CacheFile cacheFile) {
    return decoder.getSizes(cacheFile);
  }

  public static int getImagesInCirculation() {
    return imagesInCirculation.get();
  }

  public PDQFyuseImage(PDQImage image) {
    if (image == null) {
      throw new IllegalArgumentException("Image is null");
    }
    if (image.getSize() == 0) {
      throw new IllegalArgumentException("Image size is 0");
    }
    this.image = image;
    int current = imagesInCirculation.incrementAndGet();
    timestamp = System.currentTimeMillis();
    if (DEBUG) {
      int v = creationCounter.incrementAndGet();
      if (v > 50) {
        DLog.debug(TAG, "PDQ images in circulation: " + current);
        creationCounter.set(0);
      }
    }
  }

  @Override
  public FyuseImage<PDQImage, PDQImage> setLabel(String label) {
    imageId = label;
    return this;
  }

  @Override
  public synchronized boolean isValid() {
    return ! closed;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    return super.equals(o);
  }

  @Override
  public synchronized int getHash() {
    if (closed) {
      return 0;
    }
    // Hash is the image width, or 0 once closed.
    return image.getWidth();
  }

  @Override
  public int hashCode() {
    // After setLevel, hashCode returns that level instead of the identity hash; setInput clears
    // the override.
    if (hashOverridden) {
      return hashCodeValue;
    }
    return super.hashCode();
  }

  @Override
  public boolean isMutable() {
    return flagged;
  }

  @Override
  public PDQFyuseImage recycle() {
    // Going below zero is logged but not undone; a negative count still lets matches and close
    // treat the wrapper as unused.
    int count = usageCount.decrementAndGet();
    if (count < 0) {
      DLog.error(TAG, "Error, reference count in PDQFyuseImage reached " + count + " id: " + getTag());
    }
    return this;
  }

  @Override
  public synchronized PDQImage getOutput() {
    if (closed) {
      return null;
    }
    return image;
  }

  @Override
  public synchronized @Nullable PDQImage getInput() {
    if (closed) {
      return null;
    }
    return image;
  }

  @Override
  public PDQFyuseImage copy() {
    // Returns this same wrapper, not a new image; each copy needs a matching recycle before close
    // can free the image.
    usageCount.incrementAndGet();
    return this;
  }

  @Override
  public synchronized ByteBuffer process(ByteBuffer buffer) {
    if (closed)
      return buffer;
    // Scrutinize buffer. If it cannot possibly contain this image
    // throw it away and create a new one
    ByteBuffer target = buffer;
    if (target != null) {
      // RGBA needs four bytes per pixel, so a 640x480 image needs 1,228,800 bytes. A buffer at
      // least that large is rewound and reused, and a smaller one is replaced by a new direct
      // buffer. A closed wrapper returns the given buffer unchanged, and a conversion error
      // returns null.
      if (image.getWidth() * image.getHeight() * 4 <= target.capacity()) {
        ((Buffer) target).rewind();
      } else {
        target = null;
      }
    }
    if (target == null) {
      target = ByteBuffer.allocateDirect(image.getWidth() * image.getHeight() * 4);
    }
    try {
      target = ConversionService.convertPDQImageToRGBA(image, target);
      return target;
    } catch (ConversionService.ConversionError conversionError) {
      DLog.error(TAG, "Cannot convert PDQ to RGBA");
    }
    return null;
  }

  @Override
  public void setLevel(int level) {
    hashCodeValue = level;
    hashOverridden = true;

  }

  public synchronized void uploadYuvPlanes(@NonNull Texture2D textureY, @NonNull Texture2D textureUV) {
    /*
     * Once the image is closed, do not touch native buffers in the image.
     */
    if (closed)
      return;

    // The UV texture is half width and half height, so odd sizes are rejected; a 641x480 image
    // throws.
    if ((image.getWidth() & 1) != 0 ||
            (image.getHeight() & 1) != 0) {
      throw new RuntimeException("Odd image sizes are not supported in the YUV shader");
    }
    textureY.uploadRawDataWithFormat(image.getPlanes()[0].getBuffer(), image.getWidth(), image.getHeight(),
        GLES30.GL_LUMINANCE, GLES30.GL_LUMINANCE, GLES30.GL_UNSIGNED_BYTE);
    // UV is uploaded at half size as two-byte luminance-alpha texels, taken from plane 2 when the
    // image format is 17 and from plane 1 otherwise.
    textureUV.uploadRawDataWithFormat(
            image.getFormat() == 17
                    ? image.getPlanes()[2].getBuffer() : image.getPlanes()[1].getBuffer(),
            image.getWidth()/2, image.getHeight()/2,
            GLES30.GL_LUMINANCE_ALPHA, GLES30.GL_LUMINANCE_ALPHA, GLES30.GL_UNSIGNED_BYTE);
  }

  @Override
  public void setInput(PDQImage image) {
    // Reopens the wrapper and clears the enabled flag, the level override and the usage count. The
    // old image is closed only when a different one replaces it, so passing the current image
    // keeps it open.
    closed = false;
    flagged = false;
    hashOverridden = false;
    usageCount.set(0);
    if (this.image != image && this.image != null) {
      // Release the old image
      this.image.close();
    }
    this.image = image;
    // setInput(null) takes this wrapper out of the circulation count.
    if (image == null) {
      imagesInCirculation.decrementAndGet();
    }
    timestamp = System.currentTimeMillis();
    if (DEBUG) {
      int v = creationCounter.incrementAndGet();
      if (v > 50) {
        DLog.debug(TAG, "PDQ images in circulation: " + imagesInCirculation.get());
        creationCounter.set(0);
      }
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    flagged = enabled;
  }

  @Override
  public synchronized boolean matches(int w, int h, PixelFormat format) {
    if (closed) {
      return false;
    }
    if (format != PixelFormat.PDQ) {
      return false;
    }
    boolean sizeAndSamplingMatches = image.getWidth() == w && image.getHeight() == h;
    return usageCount.get() <= 0 && sizeAndSamplingMatches;
  }

  @Override
  public boolean supportsType(Class type) {
    return PDQImage.class == type;
  }

  @Override
  public synchronized int getSize() {
    if (closed)
      return 0;
    return (int) image.getSize();
  }

  @Override
  public synchronized void close() {
    if (closed) {
      return;
    }

    int urefs;
    // A negative count is logged and closing continues; a positive count returns early and leaves
    // the image open for holders of copies.
    if ((urefs = usageCount.get()) < 0) {
      DLog.error(TAG, "Closing PDQFyuseImage with usage " + urefs);
    }
    if (urefs > 0) {
      if (DEBUG) {
        DLog.debug(TAG, "Not closing PDQ image with usage count " + urefs);
        DLog.debug(TAG, "This is perfectly OK in case the image is still used in a view");
      }
      return;
    }

    closed = true;
    image.close();
    image = null;
    int current = imagesInCirculation.decrementAndGet();
    if (DEBUG) {
      int v = creationCounter.incrementAndGet();
      // Also logs whenever fewer than two images remain.
      if (v > 50 || current < 2) {
        DLog.debug(TAG, "PDQ images in circulation: " + current);
        creationCounter.set(0);
      }
    }
  }

  @Override
  public FyuseImage.ColorFormat getFormat() {
    return FyuseImage.ColorFormat.YUV;
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  @Nullable
  @Override
  public String getTag() {
    return imageId;
  }

  @Override
  protected void finalize() throws Throwable {
    int n = usageCount.get();
    if (n > 0) {
      DLog.warn(TAG, "Finalizing PDQFyuseImage with " + n + " references still pending: " + this);
      DLog.warn(TAG, "This will not break things, but should not happen either.");
      if (imageId != null)
        DLog.warn(TAG, "Stored ID: " + imageId);
    }
    // A wrapper dropped without close still frees its native image here, but only if it still
    // holds one.
    if (image != null) {
      image.close();
      imagesInCirculation.decrementAndGet();
    }
    image = null;
    super.finalize();
  }

  @Override
  public synchronized int getRowStride() {
    if (closed) {
      return 0;
    }
    // Row stride is reported as the image height, or 0 once closed.
    return image.getHeight();
  }

  @Override
  public synchronized boolean isReady() {
    // Returns true once closed and false while open.
    return closed;
  }
}
