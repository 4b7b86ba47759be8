/* Stand-in for Firebase ML Vision (com.google.firebase:firebase-ml-vision), which no registry here serves. Only the members the project calls: barcodes are read by ZXing, on-device text recognition is not available. */
package com.google.firebase.ml.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Reads the barcodes of the options' formats in an NV21 image with ZXing. */
public class FirebaseVisionBarcodeDetector {
  private final Map<DecodeHintType, Object> mHints = new EnumMap<>(DecodeHintType.class);

  public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
    List<BarcodeFormat> formats = new ArrayList<>();
    for (int format : options.getFormats()) {
      if (format == FirebaseVisionBarcode.FORMAT_CODE_128) formats.add(BarcodeFormat.CODE_128);
      if (format == FirebaseVisionBarcode.FORMAT_CODE_39) formats.add(BarcodeFormat.CODE_39);
      if (format == FirebaseVisionBarcode.FORMAT_QR_CODE) formats.add(BarcodeFormat.QR_CODE);
    }
    mHints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
    mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
  }

  /** Succeeds with the barcodes found (none is an empty list). */
  public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
    FirebaseVisionImageMetadata metadata = image.getMetadata();
    if (metadata.getFormat() != FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21
        || metadata.getRotation() != FirebaseVisionImageMetadata.ROTATION_0) {
      return Tasks.forException(new IllegalArgumentException("only upright NV21 images are read here"));
    }
    int width = metadata.getWidth();
    int height = metadata.getHeight();
    List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
    try {
      PlanarYUVLuminanceSource source =
          new PlanarYUVLuminanceSource(image.getData(), width, height, 0, 0, width, height, false);
      Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), mHints);
      barcodes.add(new FirebaseVisionBarcode(result.getText()));
    } catch (NotFoundException e) {
      // no barcode in this image
    } catch (RuntimeException e) {
      return Tasks.forException(e);
    }
    return Tasks.forResult(barcodes);
  }
}
