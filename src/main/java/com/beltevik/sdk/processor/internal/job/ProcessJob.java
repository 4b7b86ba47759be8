/*
 * Base for a job that processes a work directory on behalf of one or more ProcessItems. A subclass
 * supplies the job id, the work in process() and the cancellation in onCancel(). run() calls
 * process() unless the job is already cancelled, and turns the cancel flag or any RuntimeException
 * into fail(). fail() unregisters the job through the callback, reports the error to each item's
 * listener, then closes the FyuseDataManager built over the work dir.
 */
package com.beltevik.sdk.processor.internal.job;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.ext.internal.FyuseDataManager;
import com.beltevik.sdk.processor.ProcessError;
import com.beltevik.sdk.processor.ProcessItem;
import com.beltevik.sdk.processor.ProcessorListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public abstract class ProcessJob<B extends ProcessJob.Builder> implements Job2 {

    private static final String LOG_TAG = "ProcessorJob";

    private final String jobId;
    protected final FyuseDataManager closer;

    /**
     * volatile so a cancel set on one thread is seen by run() on the worker thread.
     */
    protected volatile boolean cancelled;
    private final File workDir;
    private final Callback callback;

    /**
     * Copy-on-write, so fail() can iterate while items are added or removed from other threads.
     */
    protected List<ProcessItem> items = new CopyOnWriteArrayList<>();

    protected ProcessJob(B builder) {
        this.workDir = builder.file;
        this.callback = builder.callback;

        this.closer = new FyuseDataManager(workDir);

        // Runs before any subclass field initializer or constructor body, so only the builder's
        // values are ready here.
        this.jobId = computeJobId(builder);
    }

    protected abstract String computeJobId(B builder);

    public void cancel() {
        cancelled = true;
        onCancel();
    }

    public void fail(@NonNull ProcessError processError) {
        DLog.e(LOG_TAG, processError.getMessage());
        // Unregisters before the listeners hear of the error, so the owner has already dropped
        // this job id.
        unregister();
        for (ProcessItem item : items) {
            ProcessorListener listener = item.getListener();
            if (listener != null) {
                listener.onError(item, processError);
            }
        }
        closer.close();
    }

    @Override
    public void addItem(@NonNull ProcessItem item) {
        this.items.add(item);
    }

    protected abstract void onCancel();

    @Override
    public void removeItem(ProcessItem item) {
        items.remove(item);
        // Removing the last item cancels and closes the whole job; other items keep it running.
        if (items.isEmpty()) {
            cancel();
            this.closer.close();
        }
    }

    @Override
    public void onStart() {
    }

    protected void unregister() {
        callback.onJobDone(jobId);
    }

    protected abstract void process();

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public File getWorkDir() {
        return workDir;
    }

    @Override
    public String getJobId() {
        return jobId;
    }

    @Override
    public void run() {
        try {
            if (cancelled) {
                fail(ProcessError.USER_CANCEL_REQUEST);
            } else {
                process();
            }
        } catch (RuntimeException ex) {
            DLog.warn(LOG_TAG, "Unexpected exception", ex);
            fail(ProcessError.UNEXPECTED.withCustomMessage(ex));
        }
    }

    /**
     * Self-typed builder: a subclass returns itself from self() and creates the concrete job in
     * createJob().
     */
    public abstract static class Builder<B extends Builder, J extends ProcessJob> {

        File file;
        Callback callback;

        protected Builder(
                @NonNull File file,
                @NonNull Callback callback) {
            this.file = file;
            this.callback = callback;
        }

        protected abstract B self();

        protected abstract J createJob();

        public J build() {
            return createJob();
        }
    }
}
