/*
 * Turns one luminance row into bars with a single threshold between its darkest and brightest
 * pixel, then decodes them through OneDReader.decodeBars.
 */
package com.oblato.vinscanner.scanner.reader;

import com.google.zxing.common.BitArray;
import com.oblato.vinscanner.scanner.Hints;
import com.oblato.vinscanner.scanner.OneDReader;
import com.oblato.vinscanner.scanner.Result;

/**
 * Collects bars as the pixels darker than the midpoint between the row's darkest and brightest
 * pixel.
 */
public class NativeCollectingBarVinReader extends OneDReader {

    @Override
    public Result decodeRow(byte[] row, Hints hints) {
        int min = 255;
        int max = 0;
        for (int i = 0; i < row.length; i++) {
            min = Math.min(min, luminance(row, i));
            max = Math.max(max, luminance(row, i));
        }
        // Integer midpoint: pixels from 40 to 201 give 120, so 119 is a bar and 120 is not; a flat
        // row sets no bars.
        int threshold = (min + max) / 2;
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
        return "CollectingBar";
    }
}
