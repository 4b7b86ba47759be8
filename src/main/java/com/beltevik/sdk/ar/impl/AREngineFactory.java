package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

/**
 * Base class for all engines. Encapsulates the raw engine creation.
 * The proper java classes to contains the established engine are written by the children of this
 * factory.
 */
@KeepNative
public abstract class AREngineFactory {

  // Interface to native code

  private static native void deleteNative(long cPtr);

  private static native long getPipelinePtr(long cPtr);

  private native void nativeInit(long cPtr, long pipeline);

  // End interface to native code

  protected transient long cPtr = 0;
  private ARAndroidEngine engine = null;

  /**
   * Initialized the engine factory with a raw pointer to the engine in native land.
   * @param followPtr raw pointer to the native engine.
   */
  protected AREngineFactory(long followPtr) {
    this.cPtr = followPtr;
  }

  /**
   * Drops the Java binding before the native engine is freed. Zeroing cPtr makes a second call,
   * including the one from finalize, free nothing.
   */
  public synchronized void delete() {
    // closes the java bindings before closing the internal engine
    engine = null;
    if (cPtr != 0) {
      deleteNative(cPtr);
      cPtr = 0;
    }
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Retrieves a java binding to the engine that will be retained while the engine is alive.
   * @return the java binding to the engine.
   */
  public ARAndroidEngine getEngine() {
    // Created lazily and then reused, so every caller gets the same binding for this factory.
    if (engine == null) {
      engine = new ARAndroidEngine(this);
    }
    return engine;
  }

  long getPipeline() {
    return getPipelinePtr(cPtr);
  }

  /**
   * Initializes the engine, attaching it to the pipeline passed in.
   * @param cPtr to the ARPipeline object.
   */
  public void init(long cPtr) {
    // The parameter shadows the field: this.cPtr is the engine, the argument is the pipeline
    // address.
    nativeInit(this.cPtr, cPtr);
  }

}
