/*
 * Wraps a native frame blender by its handle. Every public method passes cPtr and its own
 * arguments straight to a matching static native method and returns what that method gives back.
 * The no-argument constructor asks native code for a new blender, and the other constructor adopts
 * an existing handle. Array arguments are Java references, so native code can write results into
 * them, while the transforms cross as the handles from TransformationParameters.getCPtr.
 */
package beltevik.vislib;

/** Handle of a native frame blender: the tweening data of a fyuse. */
public class FrameBlender {
    private transient long cPtr;

    public FrameBlender(long cPtr) {
        this.cPtr = cPtr;
    }

    /**
     * Allocates the native blender first, then adopts the returned handle through the long
     * constructor.
     */
    public FrameBlender() {
        this(newFrameBlender());
    }

    /**
     * Gives 0 for null instead of throwing, so a missing blender can still be passed along as a
     * handle value.
     */
    public static long getNativePtr(FrameBlender blender) {
        return blender == null ? 0 : blender.cPtr;
    }

    /**
     * frameId0, alpha0, frameId1 and alpha1 are handed over as arrays so the native side can fill
     * them, and the boolean result comes back unchanged.
     */
    public boolean queryBlendingInfo(float frameId, int[] frameId0, float[] alpha0, TransformationParameters transform0,
                                     int[] frameId1, float[] alpha1, TransformationParameters transform1) {
        return queryBlendingInfo(cPtr, frameId, frameId0, alpha0, TransformationParameters.getCPtr(transform0),
                frameId1, alpha1, TransformationParameters.getCPtr(transform1));
    }

    public void setSizes(int cameraWidth, int cameraHeight, int width, int height, float globalScale) {
        setSizes(cPtr, cameraWidth, cameraHeight, width, height, globalScale);
    }

    /**
     * Forwards the tweening file path as a Java String together with the sizes, and returns the
     * native result unchanged.
     */
    public boolean setTweeningFileAndSizes(String tweeningFile, int cameraWidth, int cameraHeight, int width,
                                           int height, float globalScale) {
        return setTweeningFileAndSizes(cPtr, tweeningFile, cameraWidth, cameraHeight, width, height, globalScale);
    }

    public void setIndexingOffset(int offset) {
        setIndexingOffset(cPtr, offset);
    }

    public void setLoopClosed(boolean loopClosed, int startFrame, int endFrame) {
        setLoopClosed(cPtr, loopClosed, startFrame, endFrame);
    }

    private static native long newFrameBlender();

    private static native boolean queryBlendingInfo(long cPtr, float frameId, int[] frameId0, float[] alpha0,
                                                    long transform0, int[] frameId1, float[] alpha1, long transform1);

    private static native void setSizes(long cPtr, int cameraWidth, int cameraHeight, int width, int height,
                                        float globalScale);

    private static native boolean setTweeningFileAndSizes(long cPtr, String tweeningFile, int cameraWidth,
                                                          int cameraHeight, int width, int height, float globalScale);

    private static native void setIndexingOffset(long cPtr, int offset);

    private static native void setLoopClosed(long cPtr, boolean loopClosed, int startFrame, int endFrame);
}
