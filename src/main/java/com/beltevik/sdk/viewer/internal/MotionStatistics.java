/*
 * Collects a histogram of the millisecond gaps between motion sensor samples and logs it as ASCII
 * bars. The single instance is created in the static initializer only when a boolean flag in the
 * SDK config is set; otherwise every static entry point returns at once. recordSample bins each
 * gap and logHistogram prints on demand. The thread started by the constructor also prints every
 * logInterval milliseconds when that value is positive. The shared dumping flag makes recording
 * drop a sample, rather than add it, while the histogram is being printed and cleared.
 */
package com.beltevik.sdk.viewer.internal;

import android.os.Bundle;

import androidx.annotation.RestrictTo;

import app.concurrent.Timing;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.FyuseSDK;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility class to collect the distribution of the time difference
 * between motion sensor sample time stamps.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MotionStatistics extends Thread {

    private static final String TAG = "MST";

    /**
     * Number of histogram bins; longer durations between sample timestamps go into the last bin
     */
    private static final int HISTOGRAM_SIZE = 500;

    /**
     * Width of the ASCII histogram representation, in characters
     */
    private static final int BAR_WIDTH = 65;

    /**
     * Minimum time between log messages in milliseconds
     */
    private static final int MIN_LOG_INTERVAL_MS = 1000;
    /**
     * Null when the config flag is off. Every static method checks this before use.
     */
    private static MotionStatistics instance;

    private boolean stopped = false;
    private long[] histogram = new long[HISTOGRAM_SIZE];
    private long lastSampleTime = 0;
    private long sampleCount = 0;
    /**
     * Static, so setLogInterval works with or without an instance. The static initializer sets it
     * to -1, which disables periodic printing.
     */
    private static int logInterval;
    /**
     * Works as a try-lock: whoever switches it from false to true owns the histogram and count
     * until it is reset.
     */
    private AtomicBoolean dumping = new AtomicBoolean(false);

    static {
        Bundle config = FyuseSDK.getConfig();
        instance = (config != null && config.getBoolean("80754aed8995a6bcccee3aea6b28bc67"))
                ? new MotionStatistics() : null;
        logInterval = -1;
    }

    private MotionStatistics() {
        setName("MotionStatistics");
        // Because the thread starts here, the periodic loop runs as soon as the static initializer
        // builds the instance.
        start();
    }

    private void printHistogram() {
        if (sampleCount < 10) {
            // Too few samples to print.
            return;
        }
        if (dumping.compareAndSet(false, true)) {
            // Scans down from the top for the highest non-empty bin, and the later loops stop
            // there. If bins 15 and 17 hold counts, maxI is 17.
            int maxI = histogram.length - 1;
            for (int i = histogram.length - 1; i >= 0; --i) {
                if (histogram[i] != 0) {
                    maxI = i;
                    break;
                }
                --maxI;
            }
            long sum = 0;
            long max = 0;
            long totalCount = 0;
            for (int i = 0; i <= maxI; ++i) {
                if (histogram[i] > max) {
                    max = histogram[i];
                }
                // A bin index equals its gap in ms, so sum/totalCount is the mean gap. Gaps capped
                // into the last bin count as 499 ms.
                sum += i * histogram[i];
                totalCount += histogram[i];
            }
            // The fullest bin gets BAR_WIDTH characters. With max 130 the scale is 0.5, so a bin
            // of 40 draws 20 '#'.
            float scale = BAR_WIDTH / (float) max;

            DLog.d(TAG, "Motion sensor interval histogram (max: " + maxI +
                    " ms, avg: " + sum / (float) totalCount + " ms, count=" + sampleCount + "):");
            boolean sawEmpty = false;
            // A run of two or more empty bins prints one "..." line, and the loop then skips bins
            // until the next non-empty one. A single empty bin still gets its own line with no
            // bar.
            for (int i = 0; i <= maxI; ++i) {
                if (!sawEmpty) {
                    // Collapse runs of empty bins into a single "..." line
                    if (histogram[i] == 0 && i < maxI && histogram[i + 1] == 0) {
                        DLog.d(TAG, "...");
                        sawEmpty = true;
                        continue;
                    }
                } else {
                    if (histogram[i] == 0) {
                        continue;
                    }
                    sawEmpty = false;
                }
                String bin = String.format(Locale.US, "%3d - %3d [ms]: ", i, i + 1);
                int barLen = Math.round(histogram[i] * scale);
                String bar = "";
                if (barLen > 0) {
                    char[] barFill = new char[barLen];
                    Arrays.fill(barFill, '#');
                    bar = new String(barFill);
                }
                DLog.d(TAG, bin + bar + " (" + histogram[i] + ")");
            }
            // Clearing after printing makes each dump cover only the samples since the previous
            // dump.
            sampleCount = 0;
            Arrays.fill(histogram, 0);
            dumping.set(false);
        }
    }

    public static void setLogInterval(int ms) {
        logInterval = ms;
        // Smaller values are still stored. Because the thread checks only once per second, they
        // print every second.
        if (ms > 0 && ms < MIN_LOG_INTERVAL_MS) {
            DLog.e(TAG, "Selected log interval " + ms + ", but minimum interval is " +
                    MIN_LOG_INTERVAL_MS);
        }
    }

    public static void logHistogram() {
        if (instance != null) {
            instance.printHistogram();
        }
    }

    public static void recordSample() {
        if (instance == null) {
            return;
        }
        // Locking on the instance serializes concurrent callers, so lastSampleTime and the
        // computed gap stay consistent.
        synchronized (instance) {
            long now = Timing.nowNanos();
            // The first sample only records its time, since a gap needs two samples.
            if (instance.lastSampleTime != 0) {
                int deltaMs = (int) Math.round(Timing.millisBetween(instance.lastSampleTime, now));
                // Negative gaps are skipped, and gaps above 499 ms go into the last bin. A 1.6 ms
                // gap rounds to bin 2. While printing holds the flag the sample is dropped, but
                // lastSampleTime still advances.
                if (deltaMs >= 0 && instance.dumping.compareAndSet(false, true)) {
                    deltaMs = Math.min(deltaMs, instance.histogram.length - 1);
                    ++instance.histogram[deltaMs];
                    ++instance.sampleCount;
                    instance.dumping.set(false);
                }
            }
            instance.lastSampleTime = now;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Setting the flag and interrupting the sleep lets the loop exit, and join then waits for
        // it.
        stopped = true;
        interrupt();
        join();
    }

    @Override
    public void run() {
        int intervalCounter = 0;
        while (!stopped) {
            try {
                //noinspection BusyWait
                sleep(MIN_LOG_INTERVAL_MS);
                // Time builds up in one-second ticks. With logInterval 2500 the third tick (3000
                // >= 2500) prints, and counting restarts from zero.
                if (logInterval > 0) {
                    intervalCounter += MIN_LOG_INTERVAL_MS;
                    if (intervalCounter >= logInterval) {
                        printHistogram();
                        intervalCounter = 0;
                    }
                } else {
                    // While logging is off the counter stays at zero, so turning it on starts a
                    // full interval.
                    intervalCounter = 0;
                }
            } catch (InterruptedException e) {
                // ignored, keep running until stopped
            }
        }
    }
}
