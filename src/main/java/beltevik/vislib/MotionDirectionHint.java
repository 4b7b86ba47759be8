/*
 * Four direction constants, left, up, right and down, marked KeepNative.
 */
package beltevik.vislib;

import proguard.KeepNative;

@KeepNative
public enum MotionDirectionHint {
    MOTION_LEFT,
    MOTION_UP,
    MOTION_RIGHT,
    MOTION_DOWN
}
