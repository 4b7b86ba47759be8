/* Stand-in for Firebase ML Vision (com.google.firebase:firebase-ml-vision), which no registry here serves. Only the members the project calls: barcodes are read by ZXing, on-device text recognition is not available. */
package com.google.firebase.ml.vision.common;

/** Size, format and rotation of an image's bytes. */
public class FirebaseVisionImageMetadata {
  public static final int IMAGE_FORMAT_NV21 = 17;
  public static final int ROTATION_0 = 0;

  private final int mWidth;
  private final int mHeight;
  private final int mFormat;
  private final int mRotation;

  private FirebaseVisionImageMetadata(int width, int height, int format, int rotation) {
    mWidth = width;
    mHeight = height;
    mFormat = format;
    mRotation = rotation;
  }

  public int getWidth() {
    return mWidth;
  }

  public int getHeight() {
    return mHeight;
  }

  public int getFormat() {
    return mFormat;
  }

  public int getRotation() {
    return mRotation;
  }

  public static class Builder {
    private int mWidth;
    private int mHeight;
    private int mFormat = IMAGE_FORMAT_NV21;
    private int mRotation = ROTATION_0;

    public Builder setWidth(int width) {
      mWidth = width;
      return this;
    }

    public Builder setHeight(int height) {
      mHeight = height;
      return this;
    }

    public Builder setFormat(int format) {
      mFormat = format;
      return this;
    }

    public Builder setRotation(int rotation) {
      mRotation = rotation;
      return this;
    }

    public FirebaseVisionImageMetadata build() {
      return new FirebaseVisionImageMetadata(mWidth, mHeight, mFormat, mRotation);
    }
  }
}
