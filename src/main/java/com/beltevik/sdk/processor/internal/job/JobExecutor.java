/*
 * Runs jobs one at a time on a single worker thread and maps each job id to its job while it is
 * queued or running. submit either attaches a new ProcessItem to a registered, non-cancelled job
 * with the same id, or registers and queues the given job. jobCallback drops the entry when a job
 * reports it is done, so a later submit with that id starts a fresh job.
 */
package com.beltevik.sdk.processor.internal.job;

import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.processor.ProcessItem;
import com.beltevik.sdk.processor.ProcessorListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public abstract class JobExecutor {

    private static final String TAG = "Processor";
    private final String name;
    @VisibleForTesting
    ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, name);
        }
    });
    @VisibleForTesting
    final ConcurrentHashMap<String, Job2> jobs;


    protected JobExecutor(String name) {
        this.name = name;
        jobs = new ConcurrentHashMap<>();
    }

    protected Job2.Callback jobCallback = new Job2.Callback() {
        @Override
        public void onJobDone(String jobId) {
            if (jobs.remove(jobId) == null) {
                DLog.e(name, "Unable to remove job " + jobId);
            }
        }
    };


    protected ProcessItem submit(Job2 job, ProcessorListener listener) {
        Job2 existing = jobs.get(job.getJobId());
        // A cancelled job ends without processing, so a new submission gets a job of its own.
        if (existing != null && existing.isCancelled()) {
            existing = null;
        }
        if (existing != null) {
            DLog.warn(TAG, "Fyuse " + job.getJobId() + " is already in the queue");
            job = existing;
        }
        // Created for both new and joined jobs, so each caller gets its own item and listener.
        ProcessItem item = new ProcessItem (job, listener);
        job.addItem(item);
        if (existing == null) {
            jobs.put(job.getJobId(), job);
            executor.submit(job);
        }
        return item;
    }
}
