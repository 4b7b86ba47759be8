package com.oblato.vinscanner.scanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Arrays;
import java.util.EnumMap;

/**
 * Decoding hints for the row readers. By default they look for the formats VIN labels are
 * printed in: Code 39 and Code 128.
 */
public class Hints extends EnumMap<DecodeHintType, Object> {

    public Hints() {
        super(DecodeHintType.class);
        put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.CODE_39, BarcodeFormat.CODE_128));
    }
}
