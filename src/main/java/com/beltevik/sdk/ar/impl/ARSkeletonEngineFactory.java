package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

/**
 * Makes the skeleton engine from its skeleton, joint and pose models. Stand-in for the native AR
 * engine: no native object is made (pointer 0), so its engine finds nothing.
 */
@KeepNative
public class ARSkeletonEngineFactory extends AREngineFactory {
    public ARSkeletonEngineFactory(Object parent, String skeletonModel, String jointModel, String poseModel) {
        super(0);
    }
}
