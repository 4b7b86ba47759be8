/*
 * Wraps an Android Bitmap as a FyuseImage that a decoder can fill, that can copy its pixels into a
 * direct ByteBuffer or upload them into a GL texture, and that ImageCache can hand out again.
 * acquire asks ImageCache for a cached image that fits the requested size and format, and passes
 * it and its bitmap to the decoder. A reference count tracks outstanding users: copy raises it,
 * recycle lowers it, matches refuses reuse while it is positive, and close recycles the bitmap
 * only once it is zero or below. setInput reopens the instance with a new bitmap. Methods that
 * touch the bitmap are synchronized and check the closed flag first, because close nulls the
 * bitmap.
 */
package com.beltevik.sdk.core.internal.codec.jpeg;

import app.codec.core.CacheFile;
import app.codec.core.Decoder;
import app.codec.core.FyuseImage;
import app.codec.core.ImageCache;
import app.codec.core.PixelFormat;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.internal.opengl.Texture2D;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import proguard.KeepName;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@KeepName
public class BitmapFyuseImage implements FyuseImage<Bitmap, Bitmap> {

  private static final String LOG_TAG = "BMFYImg";

  /**
   * Set by close once the bitmap has been recycled and nulled, and cleared only by setInput; the
   * bitmap accessors test it before dereferencing bitmap.
   */
  private boolean closed = false;
  private boolean flipped = false;
  private boolean hashOverridden = false;

  private String sourceId;
  private Bitmap bitmap;
  private int hashValue = 0;

  /**
   * Outstanding users of this image: copy increments it, recycle decrements it, setInput resets it
   * to 0, and close and matches treat any value above 0 as still in use.
   */
  private AtomicInteger refCount = new AtomicInteger(0);
  /**
   * Epoch milliseconds of construction, refreshed by each setInput call.
   */
  private long timestamp = 0L;

  public BitmapFyuseImage(Bitmap bitmap) {
    if (bitmap == null) {
      throw new IllegalArgumentException("Image is null");
    }

    this.bitmap = bitmap;
    this.timestamp = System.currentTimeMillis();
  }

  private static int bytesPerPixel(Bitmap.Config config) {
    if (config == Bitmap.Config.ARGB_8888) {
      return 4;
    }
    if (config == Bitmap.Config.RGB_565) {
      return 2;
    }
    if (config == Bitmap.Config.ARGB_4444) {
      return 2;
    }
    if (config == Bitmap.Config.ALPHA_8) {
      return 1;
    }
    return 1;
  }

  @Nullable
  public static BitmapFyuseImage
  acquire(Decoder<Bitmap, BitmapFyuseImage> decoder,
          CacheFile input,
          int width,
          int height,
          PixelFormat format) {

    // cached may be null, in which case the decoder gets neither a reusable image nor a bitmap; a
    // cache entry of another class would fail this cast with ClassCastException.
    BitmapFyuseImage cached = (BitmapFyuseImage) ImageCache.INSTANCE.takeMatching(width, height, format, Bitmap.class);
    return (BitmapFyuseImage) decoder.decode(input, cached, cached != null ? cached.getInput() : null, width, height);
  }

  @Override
  public FyuseImage<Bitmap, Bitmap> setLabel(String sourceId) {
    this.sourceId = sourceId;
    return this;
  }

  @Override
  public synchronized ByteBuffer process(ByteBuffer out) {
    // A closed image has no bitmap, so the caller's buffer comes back untouched, possibly null.
    if (closed) {
      return out;
    }

    // Reuses out only if it holds 4 bytes per pixel: a 100x50 bitmap needs 20,000 bytes, so a
    // 16,384-byte buffer is dropped and a new direct one is allocated. The rewind matters because
    // copyPixelsToBuffer writes from the current position, so a reused buffer would otherwise
    // start where the last copy ended.
    if (out != null && bitmap.getWidth() * bitmap.getHeight() * 4 <= out.capacity()) {
      ((Buffer) out).rewind();
    } else {
      out = null;
    }

    if (out == null) {
      out = ByteBuffer.allocateDirect(bitmap.getWidth() * bitmap.getHeight() * 4);
    }
    bitmap.copyPixelsToBuffer(out);

    // copyPixelsToBuffer leaves the position just past the last byte written, so callers must
    // rewind or flip the buffer before reading it.
    return out;
  }

  @Override
  public void setLevel(int level) {
    // The value replaces the identity hash that hashCode returns, until setInput clears the
    // override.
    hashValue = level;
    hashOverridden = true;
  }

  @Override
  public synchronized void setInput(Bitmap newInput) {
    // Resets every per-use flag and the count so a closed or cached instance can take a new
    // bitmap; the previous bitmap is dropped here without being recycled.
    closed = false;
    flipped = false;
    hashOverridden = false;
    refCount.set(0);

    bitmap = newInput;
    timestamp = System.currentTimeMillis();
  }

  public synchronized void drawTo(Texture2D output) {
    if (closed) {
      return;
    }

    output.bind(0);
    output.uploadBitmap(bitmap);
  }

  @Override
  public void setEnabled(boolean enabled) {
    flipped = enabled;
  }

  @Override
  public synchronized boolean matches(int width, int height, PixelFormat format) {
    if (closed) {
      return false;
    }
    final int bpp;
    switch (format) {
      case RGBA8888:
        bpp = 4;
        break;
      case RGB565:
        bpp = 2;
        break;
      default:
        return false;
    }

    // Reuse needs no outstanding copies and enough allocated bytes: 640x480 in RGBA8888 needs
    // 1,228,800 bytes, so any bitmap whose allocation is at least that large qualifies, even if
    // its own dimensions differ.
    return refCount.get() <= 0 && width * height * bpp <= getSize();
  }

  @Override
  public boolean supportsType(Class cl) {
    return cl == Bitmap.class;
  }

  @Override
  public synchronized int getSize() {
    if (closed) {
      return 0;
    }

    // getAllocationByteCount counts the whole backing allocation, which can be larger than the
    // bitmap's current pixel data.
    return bitmap.getAllocationByteCount();
  }

  @Override
  public synchronized void close() {
    if (closed) {
      return;
    }

    int refCount = this.refCount.get();
    // A negative count means more recycle calls than copy calls; it is only logged, and the image
    // still closes.
    if (refCount < 0) {
      DLog.error(LOG_TAG, "Closing BMFyuseImage with usage " + refCount);
    }
    // If copies are still out, the image stays open for them and the bitmap is kept; close must
    // be called again after the last recycle, or finalize() recycles it later.
    if (refCount <= 0) {
      closed = true;
      bitmap.recycle();
      bitmap = null;
    }
  }

  @Override
  public FyuseImage.ColorFormat getFormat() {
    return FyuseImage.ColorFormat.RGBA;
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    return super.equals(obj);
  }

  @Override
  @Nullable
  public String getTag() {
    return sourceId;
  }

  @Override
  protected void finalize() throws Throwable {
    int refCount = this.refCount.get();
    if (refCount > 0) {
      DLog.error(LOG_TAG, "Finalizing BMFyuseImage with " + refCount + " references still pending");
    }

    // close has already nulled the bitmap once it succeeded, so this only recycles a bitmap that
    // close left in place.
    if (bitmap != null) {
      bitmap.recycle();
    }
    bitmap = null;

    super.finalize();
  }

  @Override
  public synchronized boolean isValid() {
    if (closed) {
      return false;
    }

    return bitmap.isMutable();
  }

  @Override
  public synchronized int getHash() {
    if (closed) {
      return 0;
    }

    return bitmap.getWidth();
  }

  @Override
  public int hashCode() {
    // equals stays identity-based, so an overridden hash still agrees with it, because an instance
    // is only ever equal to itself.
    if (hashOverridden) {
      return hashValue;
    }
    return super.hashCode();
  }

  @Override
  public boolean isMutable() {
    return flipped;
  }

  @Override
  public synchronized int getRowStride() {
    if (closed) {
      return 0;
    }

    return bitmap.getHeight();
  }

  @Override
  public synchronized boolean isReady() {
    return closed;
  }

  @Override
  public BitmapFyuseImage recycle() {

    // Not synchronized; the atomic decrement alone keeps concurrent recycle and copy calls from
    // losing updates.
    int usage = this.refCount.decrementAndGet();
    if (usage < 0) {
      DLog.error(LOG_TAG, "Got negative reference count");
    }
    return this;
  }

  @Override
  public synchronized Bitmap getOutput() {
    if (closed) {
      return null;
    }

    return bitmap;
  }

  @Nullable
  @Override
  public synchronized Bitmap getInput() {
    if (closed) {
      return null;
    }

    return bitmap;
  }

  @Override
  public BitmapFyuseImage copy() {
    // Returns the same instance, not a new image; each copy must be matched by one recycle before
    // close will release the bitmap.
    this.refCount.incrementAndGet();
    return this;
  }
}
