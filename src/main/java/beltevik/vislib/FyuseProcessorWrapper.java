/*
 * Builds native Fyuse processing jobs and can run them to the end. makeProcessingJob passes the
 * options to the native prepareJob, sending ZoomMode as its ordinal. A zero handle becomes null;
 * any other handle is wrapped in a FyuseProcessorJob that owns it. startProcessing chains that
 * with runJob, which blocks while native processing runs and then releases the handle. A caller
 * who keeps the job from makeProcessingJob can cancel it or read its progress meanwhile, and the
 * job holds its native object until runJob or release is called.
 */
package beltevik.vislib;

public class FyuseProcessorWrapper {

    //------------------------------------------------------------------------------------------------------------------
    public enum ZoomMode {
        /**
         * Native code receives ordinal(), so the order of these constants is part of the contract:
         * NONE is 0, FULL is 1, FULL_WITH_NONE_FOR_360 is 2. Reordering or inserting constants
         * changes what the native side sees.
         */
        NONE, // Never compute a zoom
        FULL, // Compute a zoom in any case
        FULL_WITH_NONE_FOR_360
    };

    /**
     * Returns a handle to a native job, or zero when the job could not be prepared; both factory
     * methods check for that zero.
     */
    private static native long prepareJob(final Object path, final String callback, int imageWidth, int imageHeight,
                                          boolean buildContractedVersion, boolean buildUrl, boolean force3d,
                                          int zoomMode, boolean supply360FallbackImage, boolean supplyThumbnail);

    //------------------------------------------------------------------------------------------------------------------
    public static FyuseProcessorJob makeProcessingJob(final Object path,
                                                      final String callback,
                                                      final int imageWidth,
                                                      final int imageHeight,
                                                      final boolean buildContractedVersion,
                                                      final boolean buildUrl,
                                                      final boolean force3d,
                                                      final ZoomMode zoomMode,
                                                      final boolean supply360FallbackImage,
                                                      final boolean supplyThumbnail) {
        // A null zoomMode throws NullPointerException here, before any native call is made.
        final long pointer = prepareJob(path, callback, imageWidth, imageHeight,
                buildContractedVersion, buildUrl, force3d, zoomMode.ordinal(),
                supply360FallbackImage, supplyThumbnail);
        // A failed preparation is reported as null rather than an exception, so callers of
        // makeProcessingJob must null-check the result.
        if (pointer == 0) {
            return null;
        }
        // The job constructor registers itself with the native side, so native callbacks can
        // update its progress during processing.
        return new FyuseProcessorJob(pointer);
    }

    /**
     * Works like the sized overload but passes -1 for both imageWidth and imageHeight.
     */
    @Deprecated
    public static FyuseProcessorJob makeProcessingJob(final Object path,
                                                      final String callback,
                                                      final boolean buildContractedVersion,
                                                      final boolean buildUrl,
                                                      final boolean force3d,
                                                      final ZoomMode zoomMode,
                                                      final boolean supply360FallbackImage,
                                                      final boolean supplyThumbnail) {
        final long pointer = prepareJob(path, callback, -1, -1, buildContractedVersion, buildUrl, force3d,
                zoomMode.ordinal(), supply360FallbackImage, supplyThumbnail);
        if (pointer == 0) {
            return null;
        }
        return new FyuseProcessorJob(pointer);
    }

    //------------------------------------------------------------------------------------------------------------------
    public static boolean startProcessing(final Object path,
                                          final String callback,
                                          final int imageWidth,
                                          final int imageHeight,
                                          final boolean buildContractedVersion,
                                          final boolean buildUrl,
                                          final boolean force3d,
                                          final ZoomMode zoomMode,
                                          final boolean supply360FallbackImage,
                                          final boolean supplyThumbnail) {
        // The job stays local, so nobody else can cancel it or read its progress while it runs.
        final FyuseProcessorJob processorJob = makeProcessingJob(path,
                callback,
                imageWidth,
                imageHeight,
                buildContractedVersion,
                buildUrl,
                force3d,
                zoomMode,
                supply360FallbackImage,
                supplyThumbnail);
        // Preparation failure and processing failure both come out as false, so the caller cannot
        // tell them apart.
        if (processorJob == null) {
            return false;
        }
        // runJob returns the native result and then frees the native object, so nothing is left to
        // release here.
        return processorJob.runJob();
    }

    //------------------------------------------------------------------------------------------------------------------
    @Deprecated
    public static boolean startProcessing(final Object path,
                                          final String callback,
                                          final boolean buildContractedVersion,
                                          final boolean buildUrl,
                                          final boolean force3d,
                                          final ZoomMode zoomMode,
                                          final boolean supply360FallbackImage,
                                          final boolean supplyThumbnail) {
        // Goes through the deprecated factory, so the native side receives -1 for the image width
        // and height.
        final FyuseProcessorJob processorJob = makeProcessingJob(path,
                callback,
                buildContractedVersion,
                buildUrl,
                force3d,
                zoomMode,
                supply360FallbackImage,
                supplyThumbnail);
        if (processorJob == null) {
            return false;
        }
        return processorJob.runJob();
    }
}
