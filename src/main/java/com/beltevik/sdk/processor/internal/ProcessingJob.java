/*
 * Runs one processing job for the ProcessItems sharing a closer. process() polls for the fyuse
 * file, takes a JobQueue slot, hands the closer to listeners and reads the state from the bundle's
 * container type. States below READY_FOR_VIEW start a FyuseStabilizer whose callbacks fan
 * progress, descriptors, errors and completion out to each item's listener; otherwise the job
 * completes at once. The state and the active stabilizer are shared between process(), those
 * callbacks and onCancel.
 */
package com.beltevik.sdk.processor.internal;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.ext.FyuseDescriptor;
import com.beltevik.sdk.common.internal.coroutines.FileUtils;
import com.beltevik.sdk.processor.FyuseProcessorParameters;
import com.beltevik.sdk.processor.ProcessError;
import com.beltevik.sdk.processor.ProcessItem;
import com.beltevik.sdk.processor.ProcessItem.ProcessState;
import com.beltevik.sdk.processor.ProcessedImageListener;
import com.beltevik.sdk.processor.ProcessorListener;
import com.beltevik.sdk.processor.internal.job.Job2;
import com.beltevik.sdk.processor.internal.job.JobQueue;
import com.beltevik.sdk.processor.internal.job.ProcessJob;

import java.io.File;

/**
 * Response to {@link ProcessItem}. Processing is based on status of associated {@link Closer}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ProcessingJob extends ProcessJob<ProcessingJob.Builder> {

    private static final String TAG = "FPJ";

    /**
     * Limit for waitForFile's polling; at 50 ms per poll, 20 000 ms allows at most about 400
     * checks.
     */
    private static final  long TIMEOUT_MS = 20_000;

    public static final class Builder extends ProcessJob.Builder<Builder, ProcessingJob> {

        private FyuseProcessorParameters parameters;
        /**
         * Forwarded to the FyuseStabilizer the job creates; stays false unless setPrefetch is
         * called.
         */
        private boolean prefetch = false;

        public Builder(final File workDir, final Job2.Callback callback) {
            super(workDir, callback);
        }

        public Builder setParameters(FyuseProcessorParameters parameters) {
            this.parameters = parameters;
            return this;
        }

        public Builder setPrefetch(final boolean prefetch) {
            this.prefetch = prefetch;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        protected ProcessingJob createJob() {
            return new ProcessingJob(this);
        }
    }

    @VisibleForTesting
    public FyuseProcessorParameters parameters;
    /**
     * Starts INITIAL, is replaced by the bundle's interpreted state in process(), then becomes
     * READY_FOR_VIEW or CANCELLED; removeItem uses it to decide whether to close the closer.
     */
    private ProcessState state = ProcessState.INITIAL;
    /**
     * Non-null only while a stabilizer runs; its callbacks clear it, so onCancel copies it to a
     * local before the null check.
     */
    private FyuseStabilizer activeTask;
    private final boolean prefetch;

    @VisibleForTesting
    ProcessingJob(final Builder builder) {
        super(builder);
        parameters = builder.parameters;
        prefetch = builder.prefetch;
    }

    private void notifyProgress(final int prevCount, final int newCount,
        @Nullable final Bitmap bitmap, final Matrix matrix) {

        for (ProcessItem item : items) {
            ProcessorListener listener = item.getListener();
            if (listener instanceof ProcessedImageListener) {
                ((ProcessedImageListener)listener).onImageReady(
                    item, prevCount, newCount, bitmap, matrix);
            } else {
                if (listener != null) {
                    // The percentage divides by newCount clamped to at least 1 to avoid division
                    // by zero: 30 of 120 gives 25.0, while 5 of 0 gives 500.0.
                    listener.onProgress(item, (float) prevCount / Math.max(newCount, 1) * 100.f);
                }
            }
        }
    }

    private void notifyDescriptor(@Nullable final FyuseDescriptor descriptor) {
        for (ProcessItem item : items) {
            ProcessorListener listener = item.getListener();
            if (listener instanceof ProcessedImageListener) {
                ((ProcessedImageListener)listener).onDescriptorReady(item, descriptor);
            }
        }
    }

    private boolean waitForFile(final File workDir) {
        // Polls every 50 ms until the resolved file exists, returning false on cancel or once
        // TIMEOUT_MS has passed; an interrupt during sleep is only logged, so it does not end the
        // wait.
        final long started = SystemClock.elapsedRealtime();
        boolean exists = false;
        while (!exists) {
            if (cancelled) return false;
            exists = FileUtils.resolveFyuseFile(workDir).exists();
            if (!exists) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    DLog.error(TAG, "Thread interrupted", ex);
                }
                long time = SystemClock.elapsedRealtime();
                if (time - started > TIMEOUT_MS) {
                    return false;
                }
            }
        }
        return true;
    }

    private void finishProcessing() {
        // Set before the listeners run, so a callback calling getState already sees
        // READY_FOR_VIEW.
        state = ProcessState.READY_FOR_VIEW;
        // mark as unregistered
        unregister();
        // callbacks
        for (ProcessItem item : items) {
            ProcessorListener listener = item.getListener();
            if (listener != null) {
                listener.onProcessComplete(item);
            }
        }
    }

    /**
     * File exists. Notify any listeners attached at this point.
     */
    private void notifyViewReady() {
        for (ProcessItem item : items) {
            ProcessorListener listener = item.getListener();
            if (listener instanceof  ProcessedImageListener) {
                ((ProcessedImageListener)listener).onDataAvailable(item, closer);
            }
        }
    }

    /**
     * Starts processing to the view state.
     */
    private void startViewProcessing() {
        // acquire slot for processing
        JobQueue.getInstance().acquire();
        // init
        activeTask = createProcessor(new ProcessedImageListener.ProcessedImageListenerAdapter() {
            @Override
            public void onImageReady(final ProcessItem item, final int previousCounter,
                final int currentCounter, @Nullable final Bitmap bitmap, final Matrix matrix) {
                notifyProgress(previousCounter, currentCounter, bitmap, matrix);
            }

            @Override
            public void onDescriptorReady(@Nullable final ProcessItem item,
                @Nullable final FyuseDescriptor descriptor) {
                notifyDescriptor(descriptor);
            }

            @Override
            public void onError(final ProcessItem item, final ProcessError error) {
                // Clears the task and marks the job CANCELLED before fail reports the error.
                activeTask = null;
                // set visible state
                state = ProcessState.CANCELLED;
                // free slot for processing
                JobQueue.getInstance().release();
                // callbacks
                fail(error);
            }

            @Override
            public void onProcessComplete(final ProcessItem item) {
                // Releases the slot acquired at the start of startViewProcessing before completion
                // is delivered.
                activeTask = null;
                // free slot for processing
                JobQueue.getInstance().release();
                // callbacks
                finishProcessing();
            }
        });
        // perform
        activeTask.run();
        DLog.debug(TAG, "Target: VIEW | Start processing to VIEW");
    }

    @VisibleForTesting
    FyuseStabilizer createProcessor(ProcessedImageListener callback) {
        // Package-private and marked for testing, so a test can substitute the stabilizer.
        return new FyuseStabilizer(closer, parameters, callback, prefetch);
    }

    /**
     * Job id is derived from the file name and the target state.
     */
    @Override
    protected String computeJobId(final ProcessingJob.Builder builder) {
        // The builder is ignored: the id is the closer's path, "::" and the target state, so two
        // jobs on the same path get the same id.
        return closer.getPath() + "::" + ProcessState.READY_FOR_VIEW;
    }

    @Override
    public void onCancel() {
        FyuseStabilizer activeTask = this.activeTask;
        if (activeTask != null) {
            activeTask.cancel();
        }
    }

    @Override
    public void removeItem(final ProcessItem item) {
        // Removing the last item cancels the whole job; once past INITIAL, each removal also
        // closes the closer, whether or not items remain.
        items.remove(item);
        if (items.isEmpty()) {
            cancel();
        }
        if (getState() != ProcessState.INITIAL) {
            closer.close();
        }
    }

    /**
     * Waits for the fyuse file, then processes it unless it is already ready for view.
     */
    @Override
    public void process() {
        // verify & wait for all files to be present
        if (!waitForFile(getWorkDir())) {
            // Cancellation during the wait reports USER_CANCEL_REQUEST; a timeout means the file
            // never appeared, reported as RECORDING_IN_PROGRESS.
            fail(cancelled ? ProcessError.USER_CANCEL_REQUEST : ProcessError.RECORDING_IN_PROGRESS);
            return;
        }
        // continue
        JobQueue.getInstance().acquire();
        // The finally releases this slot on every exit, including the early return and exceptions.
        try {
            // Checked again here because cancellation may have happened after waitForFile
            // returned.
            if (cancelled) {
                fail(ProcessError.USER_CANCEL_REQUEST);
                return; // cancelled
            }
            notifyViewReady();
            state = ProcessState.interpret(closer.getBundle().getContainerType());
            // Only states ranked below READY_FOR_VIEW need stabilizing; any higher-level container
            // is already viewable and completes immediately.
            if (state.getLevel() < ProcessState.READY_FOR_VIEW.getLevel()) {
                startViewProcessing();
            } else {
                finishProcessing();
            }
        } catch (Exception ex) {
            DLog.error(TAG, "Unable to process", ex);
            // Any exception, including one from starting the stabilizer, becomes an UNEXPECTED
            // failure carrying that exception.
            fail(ProcessError.UNEXPECTED.withCustomMessage(ex));
        } finally {
            // free slot for processing
            JobQueue.getInstance().release();
        }
    }

    @Override
    public ProcessState getState() {
        return state;
    }
}
