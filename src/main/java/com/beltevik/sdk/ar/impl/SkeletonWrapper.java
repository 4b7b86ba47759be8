/*
 * Wraps a native list of joints; size and get forward cPtr and this to static native methods.
 * delete and finalize follow the same owned-only free as the other wrappers.
 */
package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

@KeepNative
class SkeletonWrapper {
  protected transient long cPtr;
  protected transient boolean cMemOwn;

  protected SkeletonWrapper() {
    this.cPtr = 0;
  }

  protected SkeletonWrapper(long cPtr, boolean cMemOwn) {
    this.cPtr = cPtr;
    this.cMemOwn = cMemOwn;
  }

  protected static long getCPtr(SkeletonWrapper obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  private static native void delete(long cPtr);

  private static native int size(long cPtr, SkeletonWrapper self);

  private static native long get(long cPtr, SkeletonWrapper self, int index);

  synchronized void delete() {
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

  int size() {
    return size(cPtr, this);
  }

  /**
   * Each call makes a new owning SkeletonJointWrapper, which frees its address when deleted or
   * finalized.
   */
  SkeletonJointWrapper get(int index) {
    return new SkeletonJointWrapper(get(cPtr, this, index), true);
  }
}
