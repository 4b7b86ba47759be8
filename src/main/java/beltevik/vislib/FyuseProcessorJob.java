package beltevik.vislib;

import proguard.KeepNative;

/**
 * Class handle a Fyuse processing job.
 *
 * Handles cancellation and progress reporting.
 */
public class FyuseProcessorJob {
    private double progress;
    /**
     * Zero means no native object: either it was never given one or it has been released. Every
     * native call below is guarded on this.
     */
    private transient long cPtr;

    // Construction
    //------------------------------------------------------------------------------------------------------------------
    public FyuseProcessorJob(final long cPtr) {
        this.cPtr = cPtr;
        // Registers this instance before any processing, so that the native setProgress and
        // notifyCancelled callbacks have an object to call into.
        registerSelf(cPtr, this);
        progress = 0;
    }

    // C callbacks
    //
    // These are not to be called by user code, they are native callback invoked from C++ during processing.
    //
    //------------------------------------------------------------------------------------------------------------------
    @KeepNative
    private void setProgress(double progress) {
        this.progress = progress;
    }

    @KeepNative
    private void notifyCancelled() {
        // TODO: currently nothing happens on that event
    }

    private static native boolean startProcessing(long cPtr);

    private static native void deleteNative(long cPtr);

    private static native void cancel(long cPtr);

    private native static void registerSelf(long cPtr, FyuseProcessorJob self);

    /**
     * Request the job to be cancelled. The cancellation will happen at an undetermined time in the near future. It the
     * processing is already over, this has no effect.
     */
    public synchronized void cancelJob() {
        // Once the job has been released this does nothing.
        if (cPtr != 0) {
            cancel(cPtr);
        }
    }

    /**
     * Release the C++ object. It is generally unsafe to call his method while the processing is running since there is
     * a high risk of a crash.
     */
    public synchronized void release() {
        if (cPtr != 0) {
            deleteNative(cPtr);
            // Clearing the pointer makes release idempotent. Later runJob and cancelJob calls then
            // become no-ops.
            cPtr = 0;
        }
    }

    /**
     * Temporal progress of the processing. Note that this method is not safe to handle potential race conditions during
     * the C++ callback.
     *
     * @return Progress.
     */
    public double getProgress() {
        return progress;
    }

    public boolean runJob() {
        boolean result = false;
        if (cPtr != 0) {
            result = startProcessing(cPtr);
            // The native object is freed as soon as processing returns, so a job runs only once. A
            // second runJob call returns false.
            release();
        }
        return result;
    }
}
