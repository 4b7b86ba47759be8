package com.beltevik.sdk.processor.internal.job;

import androidx.annotation.RestrictTo;

import java.util.concurrent.Semaphore;

/**
 * Limits how many processing steps run at once. A job takes a slot for its run and its
 * stabilizer takes a second one, so there are two.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public final class JobQueue {

    private static final JobQueue INSTANCE = new JobQueue();

    private final Semaphore slots = new Semaphore(2, true);

    public static JobQueue getInstance() {
        return INSTANCE;
    }

    public void acquire() {
        slots.acquireUninterruptibly();
    }

    public void release() {
        slots.release();
    }
}
