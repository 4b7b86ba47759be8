package com.oblato.vinscanner.scanner;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.MultiFormatOneDReader;

/**
 * Reads a one-dimensional barcode from a single row of an image. The row holds one luminance
 * byte per pixel (the Y plane of a camera frame). Each reader turns it into bars and spaces its
 * own way; the bars are then decoded with ZXing's one-dimensional readers.
 */
public abstract class OneDReader {

    /**
     * Never null: a row without a readable barcode gives a Result whose text is null.
     */
    public abstract Result decodeRow(byte[] row, Hints hints);

    public abstract String getName();

    /**
     * Decodes bars (set bits) and spaces.
     */
    protected static Result decodeBars(BitArray bars, Hints hints) {
        try {
            return new Result(new MultiFormatOneDReader(hints).decodeRow(0, bars, hints).getText());
        } catch (NotFoundException e) {
            return new Result(null);
        }
    }

    protected static int luminance(byte[] row, int i) {
        return row[i] & 0xff;
    }
}
