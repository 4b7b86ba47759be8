/*
 * Decodes a row by handing it to one of three VIN row readers, rotating among them across calls,
 * and tags the result with the delegate's name.
 */
package com.oblato.vinscanner.scanner.reader;

import com.oblato.vinscanner.scanner.Hints;
import com.oblato.vinscanner.scanner.OneDReader;
import com.oblato.vinscanner.scanner.Result;

public class MultiVinReader extends OneDReader {

    private OneDReader[] readers = new OneDReader[] {
          new NativeCollectingBarVinReader(),
          new NativePeaksVinReader(),
          new NativeEdgeDetectVinReader()
    };

    private OneDReader reader = readers[0];

    private int readerCount;

    @Override
    public Result decodeRow(byte[] row, Hints hints) {

        // switch to the next reader every two reads
        readerCount += 1;
        // Counts 1 to 6 map to indexes 0, 1, 1, 2, 2, 0, so the first reader gets one call before
        // the two-call cycle settles in.
        reader = readers[(readerCount / 2) % readers.length];

        Result result = reader.decodeRow(row, hints);

        result.setReader(reader.getName());

        return result;
    }

    @Override
    public String getName() {
        return "CollectingPeaks";
    }
}
