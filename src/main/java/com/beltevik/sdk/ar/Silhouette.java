package com.beltevik.sdk.ar;

import proguard.KeepNative;

/** The outline of the person the AR engine found in a frame. */
@KeepNative
public class Silhouette {
}
