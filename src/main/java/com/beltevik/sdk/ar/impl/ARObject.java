package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

/** An object (a car) the AR engine found in a frame. */
@KeepNative
public class ARObject {
}
