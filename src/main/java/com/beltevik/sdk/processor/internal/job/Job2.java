package com.beltevik.sdk.processor.internal.job;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.processor.ProcessItem;

import java.io.File;

/**
 * Implementations are keyed by job id. JobExecutor queues one job per id, and later submissions
 * with the same id add items to that job.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
/**
 * Encapsulates elements in a process,
 *
 * The process might cover a {@code Composition} or {@code Bake}.
 *
 * The process is composed of multiple {@code ProcessItems}.
 */
public interface Job2 extends Runnable {

    /**
     * Adds an item to this process
     */
    void addItem(ProcessItem item);

    /**
     * Removes an item from the process.
     *
     * Depending on the implementation, if the item is the only task,
     * the entire process might be canceled.
     */
    void removeItem(ProcessItem item);

    /**
     * Notification that the process already started.
     */
    void onStart();

    /**
     * @return the current state of the process
     */
    ProcessItem.ProcessState getState();

    /**
     * @return true if the process was cancelled
     */
    boolean isCancelled();

    /**
     * @return the work dir shared across multiple {@code ProcessItems}
     */
    File getWorkDir();

    /**
     * @return the job id
     */
    String getJobId();

    /**
     * Callback notified when the process ends.
     */
    interface Callback {
        /**
         * Called when a job ends, so the owner can drop the job registered under this id.
         */
        void onJobDone(String jobId);
    }
}
