package beltevik.vislib;

import proguard.KeepNative;

/** Whether the recording logic keeps a frame, and how many it kept so far. */
@KeepNative
public class FrameDroppingInformation {
    public boolean store_frame;
    public int stored_frame_counter;
    public boolean frame_was_valid;
}
