package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

/** One joint of a detected skeleton: normalised image position (x, y[, depth]) and its state. */
@KeepNative
public class SkeletonJoint {
    public double[] position;
    public String name;
    public boolean inferred;
    public boolean visible;
    public boolean hasValidDepth;
}
