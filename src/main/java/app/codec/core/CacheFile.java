package app.codec.core;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.DataSource2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This is a container for cached files from which an Encoder or Decoder may read and to which an
 * Encoder or Decoder may write.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class CacheFile {

  /**
   * A new CacheFile has sample size UNSET until setSampleSize is called.
   */
  public static final int UNSET = -1;
  public static final int STATE_ZERO = 0;
  public static final int STATE_ONE = 1;
  public static final int STATE_TWO = 2;

  @Retention(RetentionPolicy.SOURCE)
  public @interface Marker {
  }

  protected DataSource2 store;
  protected String path;
  protected final int index, width, height;
  protected int hash = 0;
  protected int quality;
  protected int sampleSize;

  /**
   * Copies every field and throws on null. The hash is rebuilt from path, width and height, so it
   * equals the source's hash.
   */
  protected CacheFile(CacheFile that) {
    if (that == null) {
      throw new NullPointerException("Cannot clone null object");
    }

    width = that.width;
    height = that.height;
    index = that.index;
    sampleSize = that.sampleSize;
    store = that.store;
    path = that.path;
    quality = that.quality;
    hash = new StringBuilder(path).append("x").append(width).append("x").append(height).toString().hashCode();
  }

  /**
   * The path is the store directory plus the index, e.g. directory /d and index 3 give /d/3 with a
   * '/' separator. The hash is that of "/d/3x640x480" for 640 by 480. Quality and sample size are
   * not part of it.
   */
  public CacheFile(DataSource2 store, int index, int width, int height, int quality) {
    this.width = width;
    this.height = height;
    this.quality = quality;
    this.index = index;
    sampleSize = UNSET;
    this.store = store;

    path = new StringBuilder(store.getDirectoryPath()).append(File.separator).append(index).toString();
    hash = new StringBuilder(path).append("x").append(width).append("x").append(height).toString().hashCode();
  }

  /**
   * Sets the sample size of the underlying data.
   *
   * @param inSampleSize the sample size
   */
  public void setSampleSize(int inSampleSize) {
    sampleSize = inSampleSize;
  }

  /**
   * Decoders may use this function to get data from a CacheFile.
   *
   * @return the InputStream created from this CacheFile.
   * @throws IOException if this CacheFile cannot provide an InputStream for any reason.
   */
  public FileInputStream openInputStream() throws IOException {
    // Index errors from the store are rethrown as IOException, so callers handle a single
    // exception type.
    try {
      return store.openInputStream(index);
    } catch (IndexOutOfBoundsException e) {
      throw new IOException("Index out of bounds");
    }
  }

  /**
   * Null is ignored, so a stream that was never opened may be passed.
   */
  public void consumeStream(FileInputStream stream) {
    if (stream != null) {
      store.consumeStream(stream);
    }
  }

  /**
   * Gets data into a CacheFile.
   *
   * @return an OutputStream for this CacheFile from which data may be written as needed.
   * @throws IOException if this CacheFile cannot produce an OutputStream.
   */
  public FileOutputStream openOutputStream() throws IOException {
    return store.openOutputStream(index);
  }

  /**
   * Hands a written output stream back to the backing store.
   */
  public void produceStream(FileOutputStream stream) {
    store.produceStream(stream);
  }

  /**
   * @return always true.
   */
  public boolean isSupported() {
    return true;
  }

  /**
   * @return the full path to this CacheFile's backing file.
   */
  public String getPath() {
    return path;
  }

  /**
   * @return this CacheFile's backing file.
   */
  public File file() {
    return new File(path);
  }

  /**
   * Returns the last set quality parameter.
   */
  public int getQuality() {
    return quality;
  }

  /**
   * Sets the quality parameter.
   */
  public void setQuality(int quality) {
    this.quality = quality;
  }

  /**
   * @return the current sample size for the underlying data.
   * @see CacheFile#setSampleSize
   */
  public int getSampleSize() {
    return sampleSize;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  /**
   * Identity equality: two CacheFiles for the same path and size share a hash code but are not
   * equal.
   */
  @Override
  public boolean equals(@Nullable Object other) {
    return super.equals(other);
  }

  /**
   * Fixed at construction. setQuality and setSampleSize do not change it.
   */
  @Override
  public int hashCode() {
    return hash;
  }
}
