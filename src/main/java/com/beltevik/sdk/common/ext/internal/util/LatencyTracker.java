/*
 * Measures per-frame latency between a start event and an end event and logs it as a text
 * histogram. Named trackers are shared through a static registry, and each tracker is its own
 * background thread. Once per second that thread prunes stale samples, moves finished samples into
 * a histogram with one bucket per millisecond, and, if an interval is set, logs a report. Callers
 * pair startSample and endSample by frame id in either order. The histogram and sample count are
 * guarded by an AtomicBoolean that recording, reporting and reset all share.
 */
package com.beltevik.sdk.common.ext.internal.util;

import android.os.Build;

import androidx.annotation.RestrictTo;

import app.concurrent.Timing;
import com.beltevik.sdk.common.DLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class LatencyTracker extends Thread {

    private static final String TAG = "LatTracker";

    /**
     * One bucket per millisecond, so bucket indices run from 0 to 4999 ms; the last bucket also
     * absorbs every larger latency.
     */
    private static final int BUCKET_COUNT = 5000;
    private static final int MIN_LOG_INTERVAL = 1000;
    /**
     * Number of '#' characters drawn for the fullest histogram row; other rows are scaled against
     * it.
     */
    private static final int BAR_WIDTH = 65;
    private static final int MAX_SAMPLE_AGE_MS = 2000; // beyond which samples are pruned
    /**
     * Registry keyed by tracker name. forName() creates entries, and stopTracking() and stopAll()
     * remove them.
     */
    private static final ConcurrentHashMap<String, LatencyTracker> TRACKERS
            = new ConcurrentHashMap<>();

    private final String trackerName;

    /**
     * Keyed by frame id, so a second start for the same id replaces the first. A sample stays here
     * until it has an end time and is recorded, or it is pruned.
     */
    private ConcurrentHashMap<Long, StartedSample> startedSamples
            = new ConcurrentHashMap<>();
    /**
     * Holds end events whose start has not arrived yet, so that startSample can complete them
     * later.
     */
    private ConcurrentHashMap<Long, EndedSample> endedSamples
            = new ConcurrentHashMap<>();


    private boolean stopped = false;

    private long[] histogram = new long[BUCKET_COUNT];
    private long sampleCount = 0;

    /**
     * Held while the histogram is read or changed. recordCompletedSamples and report give up when
     * it is taken; reset spins until it gets it.
     */
    private AtomicBoolean reportingLock = new AtomicBoolean(false);

    private String metaInformation = null;
    /**
     * Wall-clock milliseconds used for the report's duration and frame rate. A value of 0 means
     * the first startSample will set it.
     */
    private long startTime = 0;

    /**
     * A value of 0 or less means no periodic report from run(); any positive value makes run()
     * report every that many milliseconds, rounded up to whole seconds.
     */
    private int logInterval = -1;

    /**
     * The thread starts at once, so every tracker returned by forName() is already pruning and
     * recording.
     */
    private LatencyTracker(String trackerName) {
        this.trackerName = trackerName;
        Arrays.fill(histogram, 0);
        this.setName("LatencyTracker");
        start();
    }

    /**
     * Get-or-create under a lock on the registry, so concurrent callers with the same name share
     * one tracker and one thread.
     */
    public static LatencyTracker forName(String trackerName) {
        synchronized (TRACKERS) {
            LatencyTracker tracker = TRACKERS.get(trackerName);
            if (tracker == null) {
                tracker = new LatencyTracker(trackerName);
                TRACKERS.put(trackerName, tracker);
            }
            return tracker;
        }
    }


    /**
     * startTime is the creation time and drives stale pruning. value is the latency origin passed
     * to startSample, and by default it is also the current time.
     */
    class StartedSample {
        long startTime;
        long endTime = 0;
        long frameId;
        long value;

        StartedSample(long frameId, long value) {
            this.frameId = frameId;
            this.startTime = Timing.nowNanos();
            this.value = value;
        }
    }

    /**
     * Here startTime is only the time the early end was parked, used to expire it. endTime is the
     * real end timestamp.
     */
    class EndedSample {
        long frameId;
        long startTime;
        long endTime;

        EndedSample(long frameId, long endTime) {
            this.frameId = frameId;
            this.endTime = endTime;
            this.startTime = Timing.nowNanos();
        }
    }


    /**
     * Thread-safe bucketing of completed samples into the latency histogram. Buckets are 1 millisecond each.
     */
    private void recordCompletedSamples() {
        // If a report or reset holds the lock, this round is skipped and the finished samples wait
        // for the next call.
        if (reportingLock.compareAndSet(false, true)) {
            final List<StartedSample> samplesToRecord = new ArrayList<>();
            // Finished samples are removed under the monitor so that pruneStale cannot run at the
            // same time. The bucketing after it runs outside the monitor.
            synchronized (this) {
                for (Iterator<Map.Entry<Long, StartedSample>> iter = startedSamples.entrySet().iterator(); iter.hasNext(); ) {
                    final Map.Entry<Long, StartedSample> entry = iter.next();
                    if (entry.getValue().endTime > 0) {
                        iter.remove();
                        samplesToRecord.add(entry.getValue());
                    }
                }
            }
            for (StartedSample s : samplesToRecord) {
                // Rounded to whole milliseconds, e.g. 12.6 ms goes into bucket 13. A negative
                // latency skips only that sample.
                final int latency = (int) Math.round(Timing.millisBetween(s.value, s.endTime));
                if (latency < 0) {
                    DLog.error(TAG, "Error in latency (" + latency + "), skipping sample");
                    continue;
                } else if (latency >= histogram.length) {
                    // Latencies of 5000 ms or more are clamped into bucket 4999 rather than
                    // dropped.
                    histogram[histogram.length - 1] += 1;
                } else {
                    histogram[latency] += 1;
                }
                sampleCount += 1;
            }
            reportingLock.compareAndSet(true, false);
        }
    }

    /**
     * Flushes and logs each tracker and then interrupts its thread, which ends run() by waking its
     * sleep; the registry is emptied afterwards.
     */
    public static void stopAll() {
        for (Map.Entry<String, LatencyTracker> v : TRACKERS.entrySet()) {
            v.getValue().pruneStale();
            v.getValue().recordCompletedSamples();
            v.getValue().report();
            v.getValue().interrupt();
        }
        TRACKERS.clear();

    }

    /**
     * Drops parked end events older than 2000 ms, and starts with no end after 2000 ms. Starts
     * that already have an end are kept until recordCompletedSamples records them.
     */
    private void pruneStale() {
        synchronized (this) {
            // Prune old samples so they don't accumulate
            for (Iterator<Map.Entry<Long, EndedSample>> iter = endedSamples.entrySet().iterator(); iter.hasNext(); ) {
                final EndedSample v = iter.next().getValue();
                if (Timing.elapsedMillis(v.startTime) > MAX_SAMPLE_AGE_MS) {
                    iter.remove();
                }
            }
        }

        synchronized (this) {
            // Prune old samples so they don't accumulate
            for (Iterator<Map.Entry<Long, StartedSample>> iter = startedSamples.entrySet().iterator(); iter.hasNext(); ) {
                final StartedSample v = iter.next().getValue();
                if (v.endTime <= 0 && Timing.elapsedMillis(v.startTime) > MAX_SAMPLE_AGE_MS) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Busy-waits for the lock, so it never runs during bucketing or a report. The start time is
     * set to now, so the next report measures from the reset.
     */
    private void reset() {
        while (!reportingLock.compareAndSet(false, true)) {
        };
        Arrays.fill(histogram, 0);
        sampleCount = 0;
        startTime = System.currentTimeMillis();
        startedSamples.clear();
        endedSamples.clear();
        reportingLock.set(false);

    }


    public static void resetAll() {
        for (Map.Entry<String, LatencyTracker> v : TRACKERS.entrySet()) {
            v.getValue().reset();
        }
    }

    /**
     * Does nothing until at least one sample is recorded, which also keeps totalItems above zero
     * for the divisions below.
     */
    public void report() {
        if (sampleCount <= 0) {
            return;
        }
        if (reportingLock.compareAndSet(false, true)) {

            // Finds the highest non-empty bucket. For example, if bucket 12 is the last non-zero
            // one, max counts down from 4999 and stops at 12.
            int max = histogram.length - 1;
            for (int i = histogram.length - 1; i >= 0; i--) {
                if (histogram[i] != 0) {
                    break;
                }
                max = i - 1;
            }

            long highestCount = 0;
            long total = 0;
            long totalItems = 0;
            for (int i = 0; i <= max; i++) {
                if (histogram[i] > highestCount) {
                    highestCount = histogram[i];
                }
                // Each sample counts at its bucket's lower edge, so the average is in
                // whole-millisecond steps.
                total += i * histogram[i];
                totalItems += histogram[i];
            }
            // The fullest row gets BAR_WIDTH characters. For example, a highest count of 130 gives
            // a factor of 0.5, so a row with 13 samples draws round(6.5) = 7 '#'.
            final float scalingFactor = BAR_WIDTH / (float) highestCount;
            final long realDuration = System.currentTimeMillis() - startTime;


            StringBuilder sb = new StringBuilder();
            sb.append(trackerName).append(" - ").append("MetaInformation: ").append(metaInformation).append("\n");
            sb.append(trackerName).append(" - ").append("On device: ").append(Build.MANUFACTURER).append(" - ").append(Build.MODEL).append("\n");
            sb.append(trackerName).append(" - ").append("Started: ").append(startTime).append(" duration= ").append(realDuration).append("ms").append("\n");
            // Both values divide the wall-clock time since start by the sample count using integer
            // milliseconds; the frame rate is derived from that rounded time per sample.
            sb.append(trackerName).append(" - ").append("Time per: ").append(realDuration / totalItems).append("ms").append("\n");
            sb.append(trackerName).append(" - ").append("Framerate: ").append(1000.0/(realDuration / totalItems)).append("\n");

            sb.append(trackerName).append(" - ").append("Latency histogram (max: ").append(max).append(" ms, avg: ").append(((float) total) / totalItems).append(" ms, samples: ").append(totalItems).append("):").append("\n");
            for (int i = 0; i <= max; i++) {
                if (histogram[i] != 0) {
                    final String prefix = String.format("%3d - %3d [ms]: ", i, i + 1);
                    final int countInThisRow = Math.round(histogram[i] * scalingFactor);
                    String toWrite = "";
                    if (countInThisRow > 0) {
                        final char[] row = new char[countInThisRow];
                        Arrays.fill(row, '#');
                        toWrite = new String(row);
                    }
                    sb.append(trackerName).append(" - ").append(prefix).append(toWrite).append(" (").append(histogram[i]).append(")").append("\n");
                }
            }
            sb.insert(0, "...\n\n");
            sb.append("\n...");

            final String out = sb.toString();
            // Log in chunks of at most 999 characters, split at line breaks
            int indexOfNL;
            // Each chunk ends at the last line break within the next 999 characters. The break
            // itself is not logged, and the next chunk starts just after it.
            for (int i = 0; i < out.length(); i = indexOfNL + 1) {
                final int desiredLimit = Math.min(i + 999, out.length());
                final int nl = out.substring(i, desiredLimit).lastIndexOf('\n');
                indexOfNL = nl == -1 ? desiredLimit : i + nl;
                DLog.info(TAG, out.substring(i, Math.min(indexOfNL, desiredLimit)));
            }
            reportingLock.set(false);
        }
    }

    /**
     * @param millis If millis > 0, report every 'millis' milliseconds. If 0, report only on calls to 'report()' or upon end.
     */
    public void setLogInterval(int millis) {
        this.logInterval = millis;
        // A short interval is only warned about and is still stored, and run() then reports on
        // every one-second tick.
        if (logInterval > 0 && logInterval < MIN_LOG_INTERVAL) {
            DLog.warn(TAG, "Selected log interval " + logInterval + ", but minimum interval is " + MIN_LOG_INTERVAL);
        }
    }

    public void startSample(long frameId) {
        startSample(frameId, Timing.nowNanos());
    }

    /**
     * data is the timestamp that latency is measured from. If the end for this frame id was
     * already seen, it is applied now and removed from the parked map.
     */
    public void startSample(long frameId, long data) {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        startedSamples.put(frameId, new StartedSample(frameId, data));
        if (endedSamples.containsKey(frameId)) {
            endSample(frameId, endedSamples.get(frameId).endTime);
            endedSamples.remove(frameId);
        }
    }

    public void reportNow() {
        report();
    }

    public void endSample(long frameId) {
        endSample(frameId, Timing.nowNanos());
    }

    /**
     * Only the first end for a started sample counts, and later ends are ignored. An end with no
     * matching start is parked for up to 2000 ms.
     */
    public void endSample(long frameId, long time) {


        final StartedSample s = startedSamples.get(frameId);
        if (s != null) {
            if (s.endTime <= 0) {
                s.endTime = time;
            }
        } else {
            endedSamples.put(frameId, new EndedSample(frameId, time));
        }
    }

    public void setMetaInformation(String metaInformation) {
        this.metaInformation = metaInformation;
    }

    /**
     * Does a final prune, record and report, then removes the tracker from the registry so
     * forName() will create a new one. The stopped flag and the interrupt together end run().
     */
    public void stopTracking() {
        pruneStale();
        recordCompletedSamples();
        report();
        TRACKERS.remove(trackerName);
        stopped = true;
        this.interrupt();
    }

    @Override
    protected void finalize() throws Throwable {
        // Waits for the thread to leave run() after stopping it.
        stopTracking();
        this.join();
    }

    @Override
    public void run() {
        DLog.debug(TAG, "Starting latency tracker");
        int millisFromLastReport = 0;
        while (!stopped && !this.isInterrupted()) {
            try {
                sleep(1000);
                pruneStale();
                recordCompletedSamples();
                if (logInterval > 0) {
                    millisFromLastReport += 1000;
                    if (millisFromLastReport < logInterval) {
                        continue;
                    }
                    report();
                }
                millisFromLastReport = 0;
            } catch (InterruptedException e) {
                DLog.debug(TAG, "Interrupted");
                break;
            }
        }
    }
}
