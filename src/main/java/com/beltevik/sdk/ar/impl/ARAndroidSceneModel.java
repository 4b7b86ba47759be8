package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

/** The AR engine's model of the scene so far. */
@KeepNative
public class ARAndroidSceneModel {
}
