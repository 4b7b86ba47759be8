/*
 * Gives package code access to one native skeleton joint through the long cPtr and an ownership
 * flag. Each getter forwards cPtr and this to a static native method. delete frees native memory
 * only when owned and then sets cPtr to 0, and finalize calls delete. Skeleton copies these
 * getters into SkeletonJoint fields.
 */
package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

@KeepNative
public class SkeletonJointWrapper {
  protected transient long cPtr;
  protected transient boolean cMemOwn;

  protected SkeletonJointWrapper() {
    this.cPtr = 0;
  }

  protected SkeletonJointWrapper(long cPtr, boolean cMemOwn) {
    this.cPtr = cPtr;
    this.cMemOwn = cMemOwn;
  }

  protected static long getCPtr(SkeletonJointWrapper obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  private static native void delete(long cPtr);

  private static native boolean isInferred(long cPtr, SkeletonJointWrapper self);

  private static native boolean isValid(long cPtr, SkeletonJointWrapper self);

  private static native boolean hasValidDepth(long cPtr, SkeletonJointWrapper self);

  private static native double getConfidence(long cPtr, SkeletonJointWrapper self);

  private static native double[] getPosition(long cPtr, SkeletonJointWrapper self);

  /**
   * cMemOwn is cleared before the native free, so calling this again, including from finalize,
   * does nothing.
   */
  synchronized protected void delete() {
    if (cPtr != 0) {
      if (cMemOwn) {
        cMemOwn = false;
        delete(cPtr);
      }
      cPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  boolean isInferred() {
    return isInferred(cPtr, this);
  }

  boolean isValid() {
    return isValid(cPtr, this);
  }

  boolean hasValidDepth() {
    return hasValidDepth(cPtr, this);
  }

  double getConfidence() {
    return getConfidence(cPtr, this);
  }

  double[] getPosition() {
    return getPosition(cPtr, this);
  }
}
