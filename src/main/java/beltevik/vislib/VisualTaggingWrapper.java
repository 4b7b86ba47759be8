/*
 * Wraps a native visual tagger behind a handle and an ownership flag. Each public method forwards
 * to a static native method, passing the handle together with this wrapper. Data comes from a
 * Fyuse plus either a path or a cached message and payload, and seeds are set per frame index
 * along with a frame limit. Processing can be run, cancelled or reset, tag positions are queried
 * into caller-supplied arrays, and release or finalize frees the handle.
 */
package beltevik.vislib;

public class VisualTaggingWrapper {
    protected transient boolean cMemOwn;
    protected transient long cPtr;

    public VisualTaggingWrapper() {
        this(create(), true);
    }

    /**
     * Adopts an existing pointer; passing false for cMemoryOwn leaves freeing to whoever created
     * it.
     */
    public VisualTaggingWrapper(long cPtr, boolean cMemoryOwn) {
        this.cPtr = cPtr;
        this.cMemOwn = cMemoryOwn;
    }

    /**
     * Returns 0 for a null wrapper instead of throwing.
     */
    protected static long getCPtr(VisualTaggingWrapper obj) {
        return obj == null ? 0 : obj.cPtr;
    }


    private static native long create();

    private static native void delete(long cPtr);

    private static native boolean loadData(long cPtr, VisualTaggingWrapper visualTaggingWrapper, long fyusePtr, String fyusePath, int past, int future);

    private static native boolean loadDataFromCache(long cPtr, VisualTaggingWrapper visualTaggingWrapper, long fyusePtr, String message, String payload, int past, int future);

    private static native boolean process(long cPtr, VisualTaggingWrapper visualTaggingWrapper);

    private static native boolean queryTagLocationForFrame(long cPtr, VisualTaggingWrapper visualTaggingWrapper, float frame, float[] xOut, float[] yOut);

    private static native boolean queryTagLocationForIntegerFrame(long cPtr, VisualTaggingWrapper visualTaggingWrapper, int index, float[] xOut, float[] yOut);

    private static native void reset(long cPtr, VisualTaggingWrapper visualTaggingWrapper);

    private static native void setFrameRange(long cPtr, VisualTaggingWrapper visualTaggingWrapper, int frameLimit);

    private static native void setSeedForFrame(long cPtr, VisualTaggingWrapper visualTaggingWrapper, int index, float x, float y);

    private static native void stopProcessing(long cPtr, VisualTaggingWrapper visualTaggingWrapper);


    /**
     * Synchronized; the flag is cleared before delete and cPtr is zeroed in both cases, so a
     * second release or the finalize after it does nothing.
     */
    public synchronized void release() {
        if (this.cPtr != 0) {
            if (this.cMemOwn) {
                this.cMemOwn = false;
                delete(this.cPtr);
            }
            this.cPtr = 0;
        }
    }

    public void setFrameLimit(int frameLimit) {
        setFrameRange(this.cPtr, this, frameLimit);
    }

    public void setSeed(int index, float x, float y) {
        setSeedForFrame(this.cPtr, this, index, x, y);
    }

    /**
     * The float x is passed as the native frame value, while queryTagLocationAtIndex takes an
     * integer frame index instead.
     */
    public boolean queryTagLocation(float x, float[] xOut, float[] yOut) {
        return queryTagLocationForFrame(this.cPtr, this, x, xOut, yOut);
    }

    public boolean queryTagLocationAtIndex(int index, float[] xOut, float[] yOut) {
        return queryTagLocationForIntegerFrame(this.cPtr, this, index, xOut, yOut);
    }

    /**
     * Fyuse.getCPtr supplies the native pointer of the given Fyuse alongside the path, and past
     * and future go to native code unchanged.
     */
    public boolean loadData(Fyuse fyuse, String fyusePath, int past, int future) {
        return loadData(this.cPtr, this, Fyuse.getCPtr(fyuse), fyusePath, past, future);
    }

    /**
     * The same as loadData, but message and payload are passed to native code in place of a path.
     */
    public boolean loadDataFromCache(Fyuse fyuse, String message, String payload, int past, int future) {
        return loadDataFromCache(this.cPtr, this, Fyuse.getCPtr(fyuse), message, payload, past, future);
    }

    public boolean runProcessing() {
        return process(this.cPtr, this);
    }

    public void resetState() {
        reset(this.cPtr, this);
    }

    public void cancelProcessing() {
        stopProcessing(this.cPtr, this);
    }

    @Override
    protected void finalize() {
        release();
    }
}
