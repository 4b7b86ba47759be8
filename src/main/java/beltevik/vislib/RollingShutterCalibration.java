/*
 * Wraps a native rolling-shutter calibrator that is fed camera frames from ARAndroidImageSource.
 * The constructor creates the handle, and analyzeLightPulse passes each frame's native pointer and
 * returns a Result. reset clears the native state and finalize deletes the handle; each of these
 * calls is skipped when the handle is zero.
 */
package beltevik.vislib;

import com.beltevik.sdk.ar.impl.ARAndroidImageSource;
import com.beltevik.sdk.common.ext.util.NativeLoader;

import proguard.KeepNative;

@KeepNative
public class RollingShutterCalibration {
    static {
        NativeLoader.load();
    }

    private long cPtrPtr = 0;

    public RollingShutterCalibration() {
        this.cPtrPtr = createNative(0.000064, 100);
    }


    private native Result analyzeLightPulse(long cPtrPtr, long cPtrImage, boolean skipFrameSelection);

    private native long createNative(double d, int i);

    private static native void deleteNative(long cPtrPtr);

    private native void reset(long cPtrPtr);


    public Result analyzeLightPulse(ARAndroidImageSource frame, boolean skipFrameSelection) {
        // Returns null instead of a Result when there is no native handle.
        return this.cPtrPtr != 0 ? analyzeLightPulse(this.cPtrPtr, ARAndroidImageSource.getCPtr(frame), skipFrameSelection) : null;
    }

    @Override
    protected void finalize() {
        if (this.cPtrPtr != 0) {
            deleteNative(this.cPtrPtr);
        }
    }

    public void reset() {
        if (this.cPtrPtr != 0) {
            reset(this.cPtrPtr);
        }
    }

    /**
     * Holds five values, each starting as false or zero.
     */
    public static class Result {
        public boolean calibrationFailed = false;
        public boolean enoughData = false;
        public double progress = 0.0d;
        public double sensorReadoutTime = 0.0d;
        public double sensorReadoutTimeAccumulated = 0.0d;
    }
}
