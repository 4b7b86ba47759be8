/* Stand-in for Firebase ML Vision (com.google.firebase:firebase-ml-vision), which no registry here serves. Only the members the project calls: barcodes are read by ZXing, on-device text recognition is not available. */
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

/** Hands out the detectors. */
public class FirebaseVision {
  private static final FirebaseVision INSTANCE = new FirebaseVision();

  public static FirebaseVision getInstance() {
    return INSTANCE;
  }

  public FirebaseVisionBarcodeDetector getVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
    return new FirebaseVisionBarcodeDetector(options);
  }

  public FirebaseVisionTextRecognizer getOnDeviceTextRecognizer() {
    return new FirebaseVisionTextRecognizer();
  }
}
