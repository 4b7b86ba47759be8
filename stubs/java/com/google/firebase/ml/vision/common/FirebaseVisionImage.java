/* Stand-in for Firebase ML Vision (com.google.firebase:firebase-ml-vision), which no registry here serves. Only the members the project calls: barcodes are read by ZXing, on-device text recognition is not available. */
package com.google.firebase.ml.vision.common;

/** An image in the form the camera delivers it, with its size and format. */
public class FirebaseVisionImage {
  private final byte[] mData;
  private final FirebaseVisionImageMetadata mMetadata;

  private FirebaseVisionImage(byte[] data, FirebaseVisionImageMetadata metadata) {
    mData = data;
    mMetadata = metadata;
  }

  public static FirebaseVisionImage fromByteArray(byte[] data, FirebaseVisionImageMetadata metadata) {
    return new FirebaseVisionImage(data, metadata);
  }

  public byte[] getData() {
    return mData;
  }

  public FirebaseVisionImageMetadata getMetadata() {
    return mMetadata;
  }
}
