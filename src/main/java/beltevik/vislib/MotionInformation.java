package beltevik.vislib;

import proguard.KeepNative;

/** Motion of a frame as the recording logic measured it. */
@KeepNative
public class MotionInformation {
    public double motion_x;
    public double motion_y;
}
