package beltevik.vislib;

import proguard.KeepNative;

/** One IMU sample handed to the recording logic: its kind, time in seconds and values. */
@KeepNative
public class SensorEvent {
    /** Passed to native code by ordinal, so the order matters. */
    @KeepNative
    public enum Type {
        ACCELEROMETER,
        GYROSCOPE,
        GRAVITY,
        MAGNETIC_FIELD,
        ROTATION_VECTOR
    }

    public Type type;
    public double timestamp;
    public double[] data;
}
