package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

/**
 * Performs GL-related operations of the engine through native code.
 */
@KeepNative
public class AREngineGLHelper {

  private transient long cPtr = 0;
  private Object parent;

  /**
   * The native helper exists from construction until delete, which leaves the address at 0.
   */
  public AREngineGLHelper() {
    cPtr = createNative();
  }

  // Start interface to native code

  private native long createNative();

  private static native void deleteNative(long ptr);

  private native void nativeInitialization(long ptr);

  private native void releaseResources(long ptr);


  // End interface to native code

  public synchronized void delete() {
    // The zero check stops delete and finalize from freeing the native object twice.
    if (cPtr != 0) {
      deleteNative(cPtr);
    }
    cPtr = 0;

  }

  @Override
  protected void finalize() {
    delete();
  }

  public long getNativePtr() {
    return cPtr;
  }

  public void initialize() {
    nativeInitialization(cPtr);
  }

  /**
   * Does nothing once the helper has been deleted.
   */
  public synchronized void releaseResources() {
    if (cPtr != 0) {
      releaseResources(cPtr);
    }
  }

}
