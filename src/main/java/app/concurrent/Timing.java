/*
 * Measures intervals in fractional milliseconds using SystemClock.elapsedRealtimeNanos, a clock
 * that keeps counting through deep sleep.
 */
package app.concurrent;

import android.os.SystemClock;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public final class Timing {

    private static final double NANOS_PER_MILLI = Math.pow(10, 6);

    private Timing() {}

    public static double elapsedMillis(long nanos) {
        return millisBetween(nanos, nowNanos());
    }

    public static double millisBetween(long nanos1, long nanos2) {
        // For example, readings 1,500,000 ns apart give 1.5. Passing them in the reverse order
        // gives a negative result.
        return (nanos2 - nanos1) / NANOS_PER_MILLI;
    }

    public static long nowNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }

}
