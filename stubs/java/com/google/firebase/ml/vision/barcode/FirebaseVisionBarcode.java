/* Stand-in for Firebase ML Vision (com.google.firebase:firebase-ml-vision), which no registry here serves. Only the members the project calls: barcodes are read by ZXing, on-device text recognition is not available. */
package com.google.firebase.ml.vision.barcode;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A barcode found in an image. */
public class FirebaseVisionBarcode {
  public static final int FORMAT_CODE_128 = 1;
  public static final int FORMAT_CODE_39 = 2;
  public static final int FORMAT_QR_CODE = 256;

  @IntDef({FORMAT_CODE_128, FORMAT_CODE_39, FORMAT_QR_CODE})
  @Retention(RetentionPolicy.CLASS)
  public @interface BarcodeFormat {}

  private final String mDisplayValue;

  public FirebaseVisionBarcode(String displayValue) {
    mDisplayValue = displayValue;
  }

  public String getDisplayValue() {
    return mDisplayValue;
  }
}
