/* Stand-in for Firebase ML Vision (com.google.firebase:firebase-ml-vision), which no registry here serves. Only the members the project calls: barcodes are read by ZXing, on-device text recognition is not available. */
package com.google.firebase.ml.vision.barcode;

/** The barcode formats a detector looks for. */
public class FirebaseVisionBarcodeDetectorOptions {
  private final int[] mFormats;

  private FirebaseVisionBarcodeDetectorOptions(int[] formats) {
    mFormats = formats;
  }

  int[] getFormats() {
    return mFormats;
  }

  public static class Builder {
    private int[] mFormats = new int[0];

    public Builder setBarcodeFormats(@FirebaseVisionBarcode.BarcodeFormat int format,
                                     @FirebaseVisionBarcode.BarcodeFormat int... moreFormats) {
      mFormats = new int[moreFormats.length + 1];
      mFormats[0] = format;
      System.arraycopy(moreFormats, 0, mFormats, 1, moreFormats.length);
      return this;
    }

    public FirebaseVisionBarcodeDetectorOptions build() {
      return new FirebaseVisionBarcodeDetectorOptions(mFormats);
    }
  }
}
