package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

/**
 * Engine factory that creates the native loop closure engine.
 */
@KeepNative
public class ARLoopClosureEngineFactory extends AREngineFactory {

  /**
   * The parent argument is not used. The native engine is created before the base class stores its
   * address.
   */
  public ARLoopClosureEngineFactory(Object parent) {
    super(createNative());
  }

  private static native long createNative();

}
