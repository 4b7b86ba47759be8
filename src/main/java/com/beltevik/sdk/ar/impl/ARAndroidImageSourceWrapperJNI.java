/*
 * Declares the static native entry points for an Android camera image source, with no Java state
 * of its own. Each of the three new_ methods returns a long, and every other method takes a long
 * as its first argument, so callers keep that value and pass it back. Every method is static
 * native, and the class and its members are package-private. Methods come as get/set pairs for
 * camera parameters, image and texture queries that use android.util.Size, byte copies into a
 * caller's ByteBuffer, and release calls.
 */
package com.beltevik.sdk.ar.impl;

import android.util.Size;

import java.nio.ByteBuffer;

import proguard.KeepNative;

@KeepNative
class ARAndroidImageSourceWrapperJNI {
  /**
   * This variant takes a camera id, a facing flag and maxOutstandingFrames, but no pixel buffer.
   */
  static native long new_ARAndroidImageSource__SWIG_0(Object parent, double horizontalFieldOfView, int cameraId, boolean isCameraFacingFront, int width, int height, int orientation, int maxOutstandingFrames);
  /**
   * This variant takes YUV data in a ByteBuffer plus dataFormat, with no camera id.
   */
  static native long new_ARAndroidImageSource__SWIG_1(Object parent, double horizontalFieldOfView, ByteBuffer yuv_planes, int width, int height, int dataFormat, int orientation);
  /**
   * This variant combines the camera arguments with a YUV buffer, a row stride and its own width
   * and height.
   */
  static native long new_ARAndroidImageSource__SWIG_2(Object parent, double horizontalFieldOfView, int cameraId, boolean isCameraFacingFront, int width, int height, int orientation, ByteBuffer yuv_planes, int yuv_u_rowStride, int yuv_w, int yuv_h, int dataFormat);
  static native void delete_ARAndroidImageSource(long jarg1);
  static native double ARImageSource_getHorizontalFieldOfView(long jarg1);
  static native void ARImageSource_setHorizontalFieldOfView(long jarg1, double value);
  static native double ARImageSource_getRollingShutterSkew(long jarg1);
  static native void ARImageSource_setRollingShutterSkew(long jarg1, double value);
  /**
   * Timestamp has a getter here but no setter, unlike the other image-source values.
   */
  static native double ARImageSource_getTimestamp(long jarg1);
  static native int ARImageSource_getIso(long jarg1);
  static native void ARImageSource_setIso(long jarg1, int value);
  static native double ARImageSource_getExposure(long jarg1);
  static native void ARImageSource_setExposure(long jarg1, double value);
  static native boolean ARAndroidImageSource_hasCameraImage(long jarg1);
  static native Size ARAndroidImageSource_getImageSize(long jarg1);
  static native boolean ARAndroidImageSource_hasCameraTexture(long jarg1);
  static native Size ARAndroidImageSource_getTextureSize(long jarg1);
  static native int ARAndroidImageSource_getCameraTexture(long jarg1);
  /**
   * The two hasTexture overloads differ only in the extra texid argument.
   */
  static native boolean ARAndroidImageSource_hasTexture__SWIG_0(long jarg1, Size target_size, int texid, int request);
  static native boolean ARAndroidImageSource_hasTexture__SWIG_1(long jarg1, Size texture_size, int request);
  /**
   * The two getTexture overloads differ only in the extra image_side argument.
   */
  static native int ARAndroidImageSource_getTexture__SWIG_0(long jarg1, Size texture_size, int request, int image_side);
  static native int ARAndroidImageSource_getTexture__SWIG_1(long jarg1, Size texture_size, int request);
  static native void ARAndroidImageSource_releaseCachedResources(long jarg1);
  static native void ARAndroidImageSource_releaseDerivedGLResources(long jarg1);
  /**
   * Copies pixels into the caller's buffer, so the buffer must be large enough for requested_size
   * in the given format.
   */
  static native void ARAndroidImageSource_getBytes__SWIG_0(long jarg1, ByteBuffer buffer, Size requested_size, int img_side, int format);
  static native void ARAndroidImageSource_getBytes__SWIG_1(long jarg1, ByteBuffer buffer, Size requested_size, int format);
  static native Size ARAndroidImageSource_mapSize(long jarg1, Size photoSize, int targetOrientation);
  static native Object ARAndroidImageSource_getJavaParent(long jarg1);
  static native void ARAndroidImageSource_dumpStatistics(long jarg1);
}
