package com.oblato.vinwrapper.direct;

/**
 * The readers a scan can use: one-dimensional barcodes read row by row, two-dimensional codes,
 * and the Firebase ML Vision detector.
 */
public enum ReaderType {
    ONED_READER,
    TWOD_READER,
    FB_ML_READER
}
