package com.oblato.vinscanner.scanner.reader;

import com.google.zxing.common.BitArray;
import com.oblato.vinscanner.scanner.Hints;
import com.oblato.vinscanner.scanner.OneDReader;
import com.oblato.vinscanner.scanner.Result;

/**
 * Finds the two peaks of the row's luminance histogram (bars and background) and splits them at
 * the emptiest bucket between them, so uneven light on one side moves the threshold less than it
 * moves the extremes.
 */
public class NativePeaksVinReader extends OneDReader {

    private static final int BUCKET_SHIFT = 3;

    @Override
    public Result decodeRow(byte[] row, Hints hints) {
        int[] buckets = new int[256 >> BUCKET_SHIFT];
        for (int i = 0; i < row.length; i++) {
            buckets[luminance(row, i) >> BUCKET_SHIFT]++;
        }
        int first = 0;
        for (int b = 1; b < buckets.length; b++) {
            if (buckets[b] > buckets[first]) {
                first = b;
            }
        }
        // the second peak: far from the first and well filled
        int second = first;
        long secondScore = 0;
        for (int b = 0; b < buckets.length; b++) {
            long score = (long) (b - first) * (b - first) * buckets[b];
            if (score > secondScore) {
                second = b;
                secondScore = score;
            }
        }
        int low = Math.min(first, second);
        int high = Math.max(first, second);
        int valley = high;
        for (int b = high - 1; b > low; b--) {
            if (buckets[b] < buckets[valley]) {
                valley = b;
            }
        }
        int threshold = valley << BUCKET_SHIFT;
        BitArray bars = new BitArray(row.length);
        for (int i = 0; i < row.length; i++) {
            if (luminance(row, i) < threshold) {
                bars.set(i);
            }
        }
        return decodeBars(bars, hints);
    }

    @Override
    public String getName() {
        return "Peaks";
    }
}
