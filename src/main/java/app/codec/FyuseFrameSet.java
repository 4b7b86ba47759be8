/*
 * Groups up to two frames, their frame indices, an optional flow image and tweening info into one
 * closeable unit. Frames come either from the static factories, which decode two files into
 * bitmap-backed images, or from setImage calls, which fill the first slot and then the second.
 * Readers fetch frames by slot 0 or 1. close recycles and drops every held image, so the set holds
 * no images afterwards.
 */
package app.codec;

import app.codec.core.FyuseImage;
import app.codec.core.file.FlowFyuseImage;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.scale.FloatProvider;
import com.beltevik.sdk.core.internal.codec.jpeg.BitmapFyuseImage;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * Holds up to two frames, an optional flow image and the tweening info.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@Instrumented
public class FyuseFrameSet<TweeningInfoType extends FloatProvider> implements Closeable {
  /**
   * Decodes both files through the instrumented BitmapFactory wrapper; both indices stay -1
   * because no frame index is known here.
   */
  public static FyuseFrameSet fromFiles(File first, File second) {
    Bitmap firstBitmap = com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation.decodeFile(first.getAbsolutePath());
    Bitmap secondBitmap = BitmapFactoryInstrumentation.decodeFile(second.getAbsolutePath());
    FyuseFrameSet fyuseFrameSet = new FyuseFrameSet();
    fyuseFrameSet.first = new BitmapFyuseImage(firstBitmap);
    fyuseFrameSet.second = new BitmapFyuseImage(secondBitmap);
    return fyuseFrameSet;
  }

  public static FyuseFrameSet fromFilesWithFile(File first, File second, File flow) {
    FyuseFrameSet fyuseFrameSet = fromFiles(first, second);
    fyuseFrameSet.file = new FlowFyuseImage(flow);
    return fyuseFrameSet;
  }

  FyuseImage first = null;
  FyuseImage second = null;
  FlowFyuseImage file = null;

  int firstIndex = -1;
  int secondIndex = -1;

  TweeningInfoType tweeningInfo;

  /**
   * Stores a copy, not the caller's image. Once the first slot is filled, every later call
   * overwrites the second slot, so a third call replaces the second frame.
   */
  public FyuseFrameSet<TweeningInfoType> setImage(@NonNull FyuseImage image, int index) {
    if (first != null) {
      second = image.copy();
      secondIndex = index;
    } else {
      first = image.copy();
      firstIndex = index;
    }
    return this;
  }

  public FyuseFrameSet<TweeningInfoType> setFile(@NonNull FlowFyuseImage file) {
    this.file = file;
    file.copy();
    return this;
  }

  public FyuseFrameSet<TweeningInfoType> setTweeningInfo(TweeningInfoType info) {
    this.tweeningInfo = info;
    return this;
  }

  @Nullable
  public FyuseImage getImage(int index) {
    switch (index) {
      case 0:
        return first;
      case 1:
        return second;
      default:
        throw new InvalidParameterException("Illegal index " + index + " supplied");
    }
  }

  @Nullable
  public FlowFyuseImage getFile() {
    return file;
  }

  public int getIndex(int num) {
    switch (num) {
      case 0:
        return firstIndex;
      case 1:
        return secondIndex;
      default:
        throw new InvalidParameterException("Illegal index " + num + " supplied");
    }
  }

  /**
   * Releases the images in slot order and nulls each field, so a second close does nothing.
   */
  @Override
  public void close() throws IOException {
    if (first != null) {
      first.recycle();
      first = null;
    }
    if (second != null) {
      second.recycle();
      second = null;
    }
    if (file != null) {
      file.recycle();
      file = null;
    }
  }

  public TweeningInfoType getTweeningInfo() {
    return tweeningInfo;
  }

  public boolean hasFile() {
    return file != null;
  }

  /**
   * Weights the second frame's hash by 4297 so that swapping the frames usually changes the
   * result. For example, hashes 1 and 2 give 1 + 4297 * 2 = 8595, while swapped they give 2 + 4297
   * = 4299. Large hashes wrap on int overflow.
   */
  public int computeHash() {
    int value = 0;
    if (first != null) {
      value += first.hashCode();
    }
    if (second != null) {
      value += 4297 * second.hashCode(); // some larger prime
    }
    return value;
  }

  public int countImages() {
    return (first != null ? 1 : 0) + (second == null ? 0 : 1);
  }
}
