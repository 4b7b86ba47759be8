package beltevik.vislib;

/** Handle of a native frame blender; only its pointer is handed on. */
public class FrameBlender {
    private transient long cPtr;

    public FrameBlender(long cPtr) {
        this.cPtr = cPtr;
    }

    public static long getNativePtr(FrameBlender blender) {
        return blender == null ? 0 : blender.cPtr;
    }
}
