package com.oblato.vinscanner.scanner.reader;

import com.google.zxing.common.BitArray;
import com.oblato.vinscanner.scanner.Hints;
import com.oblato.vinscanner.scanner.OneDReader;
import com.oblato.vinscanner.scanner.Result;

/**
 * Follows the edges of the row: a steep fall in luminance starts a bar, a steep rise ends it.
 * A step counts as steep from a quarter of the row's contrast.
 */
public class NativeEdgeDetectVinReader extends OneDReader {

    @Override
    public Result decodeRow(byte[] row, Hints hints) {
        int min = 255;
        int max = 0;
        for (int i = 0; i < row.length; i++) {
            min = Math.min(min, luminance(row, i));
            max = Math.max(max, luminance(row, i));
        }
        int steep = Math.max(1, (max - min) / 4);
        BitArray bars = new BitArray(row.length);
        boolean inBar = false;
        for (int i = 0; i < row.length; i++) {
            if (i > 0) {
                int step = luminance(row, i) - luminance(row, i - 1);
                if (step <= -steep) {
                    inBar = true;
                } else if (step >= steep) {
                    inBar = false;
                }
            }
            if (inBar) {
                bars.set(i);
            }
        }
        return decodeBars(bars, hints);
    }

    @Override
    public String getName() {
        return "EdgeDetect";
    }
}
