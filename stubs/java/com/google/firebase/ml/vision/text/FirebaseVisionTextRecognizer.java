/* Stand-in for Firebase ML Vision (com.google.firebase:firebase-ml-vision), which no registry here serves. Only the members the project calls: barcodes are read by ZXing, on-device text recognition is not available. */
package com.google.firebase.ml.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

/** On-device text recognition: its model can't be had here, so every image fails. */
public class FirebaseVisionTextRecognizer {
  public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
    return Tasks.forException(new UnsupportedOperationException("on-device text recognition is not available"));
  }
}
