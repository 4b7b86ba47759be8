/*
 * Three motion-condition constants, marked KeepNative, with no attached data.
 */
package beltevik.vislib;

import proguard.KeepNative;

@KeepNative
public enum MotionConditionHint {
    MOVING_BACKWARDS,
    MOVING_TOO_FAST,
    MOVING_CORRECTLY
}
