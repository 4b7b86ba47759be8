package beltevik.vislib;

import proguard.KeepNative;

/** How far the recording has turned, 0..1. */
@KeepNative
public class RotationStatus {
    public double progress;
}
