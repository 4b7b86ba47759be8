/*
 * Exposes static methods backed by one private instance. That instance holds an optional
 * frame-extractor override with its constructor argument, plus a Java copy of the NEON keypoint
 * flag. The static initialiser loads the native library before any native method is called.
 * getFrameExtractor either builds the override reflectively or falls back to a plain
 * FrameExtractor. The override and clear methods change that shared state for tests.
 */
package com.beltevik.sdk.processor;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.ext.FyuseDescriptor;
import com.beltevik.sdk.common.ext.util.NativeLoader;

import java.lang.reflect.Constructor;

import proguard.KeepNative;

@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepNative
public class NativeProcessorInterface {
  private static final String TAG = "NativeProcIF";
  private static NativeProcessorInterface INSTANCE = new NativeProcessorInterface();

  static {
    // Loading here ensures the native enableNEONKeypoints is linked before
    // setNEONKeypointDetection can reach it.
    NativeLoader.load();
  }

  private Class<? extends FrameExtractorInterface> extractorOverride;
  private Object extractorOverrideParam;
  /**
   * Starts as true and changes only through setNEONKeypointDetection, so the native side is not
   * told of the default until that method runs.
   */
  private boolean neonKeypoints = true;

  @VisibleForTesting
  public static void clearExtractorOverride() {
    INSTANCE.extractorOverride = null;
    INSTANCE.extractorOverrideParam = null;
  }

  private static native void enableNEONKeypoints(boolean flag);

  /**
   * Get frame extractor interface instance for fyuse. This can then be used to extract the frames
   * from the fyuse.
   *
   * @param desc parsed fyuse descriptor
   * @return {@link FrameExtractorInterface} which can be used to read frames, or null if the
   * override cannot be instantiated.
   */
  @Nullable
  public static FrameExtractorInterface getFrameExtractor(FyuseDescriptor desc) {
    if (INSTANCE.extractorOverride != null) {
      String className = INSTANCE.extractorOverride.getCanonicalName();
      try {
        // The lookup uses the runtime class of desc. The override therefore needs a constructor
        // taking exactly that class plus an Object. A null desc throws NullPointerException here,
        // which the catch below turns into a null result.
        Constructor<? extends FrameExtractorInterface> c = INSTANCE.extractorOverride.getDeclaredConstructor(desc.getClass(), Object.class);
        if (c == null) {
          throw new NoSuchMethodException("Constructor was null");
        }
        return c.newInstance(desc, INSTANCE.extractorOverrideParam);
      } catch (Exception e) {
        DLog.error(TAG, "Cannot instantiate FrameExtractor override for " + className, e);
        return null;
      }
    } else {
      return new FrameExtractor(desc);
    }
  }

  @VisibleForTesting
  public static void overrideFrameExtractor(Class<? extends FrameExtractorInterface> clazz, @Nullable Object param) {
    INSTANCE.extractorOverride = clazz;
    INSTANCE.extractorOverrideParam = param;
  }

  public static void setNEONKeypointDetection(boolean flag) {
    // The Java copy is updated before the native call, so usesNEONKeypoints reflects the request
    // even if the native side ignores it.
    INSTANCE.neonKeypoints = flag;
    enableNEONKeypoints(flag);
  }

  @Keep
  public static boolean usesNEONKeypoints() {
    return INSTANCE.neonKeypoints;
  }
}
