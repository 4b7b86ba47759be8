package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

/**
 * Makes the car-detection engine from a model file. Stand-in for the native AR engine: no native
 * object is made (pointer 0), so its engine finds nothing.
 */
@KeepNative
public class ARCarEngineFactory extends AREngineFactory {
    public ARCarEngineFactory(Object parent, String modelName) {
        super(0);
    }
}
