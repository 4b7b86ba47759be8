package stubs.vislib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import beltevik.vislib.FyuseProcessorJob;
import beltevik.vislib.FyuseProcessorWrapper;

/**
 * Stand-in for the native processing job of vislib_jni (a computer-vision engine that isn't
 * rebuilt; there is no .so): prepareJob hands out a job for the fyuse descriptor it is given and
 * the output folder (the workspace's temp folder), which ShadowFyuseProcessorJob runs. It stabilizes nothing: see ShadowFyuseProcessorJob.
 */
@Implements(value = FyuseProcessorWrapper.class, isInAndroidSdk = false)
public class ShadowFyuseProcessorWrapper {
    static final class Job {
        final Object descriptor;
        final String output;
        volatile FyuseProcessorJob self;
        volatile boolean cancelled;

        Job(Object descriptor, String output) {
            this.descriptor = descriptor;
            this.output = output;
        }
    }

    private static final AtomicLong NEXT = new AtomicLong(1);
    static final Map<Long, Job> JOBS = new ConcurrentHashMap<>();

    @Implementation
    protected static long prepareJob(Object path, String callback, int imageWidth, int imageHeight,
                                     boolean buildContractedVersion, boolean buildUrl, boolean force3d,
                                     int zoomMode, boolean supply360FallbackImage, boolean supplyThumbnail) {
        if (path == null) {
            return 0;
        }
        final long handle = NEXT.getAndIncrement();
        JOBS.put(handle, new Job(path, callback));
        return handle;
    }
}
