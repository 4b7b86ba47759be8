/*
 * Wraps Firebase ML barcode detection for NV21 camera frames and reduces what it finds to a single
 * VIN string. detectInImage sends a frame to the barcode detector and, in its success callback,
 * keeps the first barcode value that passes correction and both validity checks. If none does and
 * text detection is switched on, it runs on-device text recognition on the same image and looks
 * element by element for a 17-character VIN. The barcode and text callbacks set lastDetectedVin
 * and clear detectionIsProgress before notifying the caller, so both fields can be polled;
 * instances come only from the getInstance factories.
 */
package com.oblato.vinwrapper.direct;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.oblato.vinscanner.scanner.NativeVinUtil;
import com.oblato.vinwrapper.FBDetector;
import com.oblato.vinwrapper.direct.util.VinLog;
import com.oblato.vinwrapper.direct.util.VinUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to provide an interface to the Firebase ML vision API to detect barcodes in a given image.
 */
@SuppressWarnings({"MissingPermission", "unused", "WeakerAccess"})
public class FirebaseMLReader {

    // Compile-time switch: when true, a frame with no acceptable barcode VIN gets a second pass
    // through on-device text recognition before failure is reported.
    private static final boolean IS_TEXT_DETECTOR_ENABLED = true;

    /**
     * Represents the firebase detector for ML barcodes.
     */
    private volatile FirebaseVisionBarcodeDetector detector;

    /**
     * The last detected VIN if any
     */
    private volatile String lastDetectedVin;

    /**
     * Indicates that an image is being processed
     */
    private volatile boolean detectionIsProgress;

    /**
     * Creates a new detector for vin-codes only
     * @return the detector or null if its not possible to create
     */
    @Nullable
    public static FirebaseMLReader getInstance() {
        // Returns null instead of an instance when FBDetector reports Firebase unusable, so
        // callers must check the result before calling detectInImage.
        if (FBDetector.canUseFirebaseInstance()) {
            return new FirebaseMLReader();
        } else {
            return null;
        }
    }

    private FirebaseMLReader() {
        initDetectorWithDefaultCodes();
    }

    /**
     * Creates a new detector for multiple formats codes
     * @param format the format code
     * @param addedFormats the other format codes
     * @return the detector or null if its not possible to create
     */
    @Nullable
    public static FirebaseMLReader getInstance(@FirebaseVisionBarcode.BarcodeFormat int format,
                                               @FirebaseVisionBarcode.BarcodeFormat int... addedFormats) {
        if (FBDetector.canUseFirebaseInstance()) {
            return new FirebaseMLReader(format, addedFormats);
        } else {
            return null;
        }
    }

    // format is required and addedFormats may be empty, matching the shape of the builder's
    // setBarcodeFormats call.
    private FirebaseMLReader(@FirebaseVisionBarcode.BarcodeFormat int format,
                             @FirebaseVisionBarcode.BarcodeFormat int... addedFormats) {
        initDetector(format, addedFormats);
    }

    private void initDetectorWithDefaultCodes() {
        // QR, Code 128 and Code 39 are used when the caller names no formats, and also when
        // detectInImage finds no detector.
        initDetector(FirebaseVisionBarcode.FORMAT_QR_CODE,FirebaseVisionBarcode.FORMAT_CODE_128,FirebaseVisionBarcode.FORMAT_CODE_39);
    }

    private void initDetector(@FirebaseVisionBarcode.BarcodeFormat int format,
                              @FirebaseVisionBarcode.BarcodeFormat int... addedFormats) {
        FirebaseVisionBarcodeDetectorOptions options = new FirebaseVisionBarcodeDetectorOptions.Builder()
                .setBarcodeFormats(format,addedFormats)
                .build();
        // Setting up a detector also resets lastDetectedVin, so a reinitialized reader starts with
        // no remembered VIN.
        detector = FirebaseVision.getInstance().getVisionBarcodeDetector(options);
        lastDetectedVin = null;
    }

    /**
     * If a vin code in VinWrapper format is detected it is possible to retreive the value with this
     * method
     */
    public String getLastDetectedVin() {
        // Holds the VIN from the latest successful barcode or text pass; it is null after a
        // failure, a cancel, clearLastDetectedBarcode or reinitialization, and volatile so reads
        // from other threads see callback writes.
        return lastDetectedVin;
    }

    /**
     * Clean the last detected barcode
     */
    public void clearLastDetectedBarcode() {
        lastDetectedVin = null;
    }

    /**
     * Returns a task that will succeed if successfully detected barcodes in the given image.
     * If there are no valid vin-codes then failure callback will be triggered.
     * The success callback will be triggered with a list of detected vin strings in VinWrapper
     * format.
     * @param data the data to check
     * @param width the width
     * @param height the height
     * @param onSuccessListener on success
     * @param onFailureListener on failure
     * @param onCanceledListener on cancel
     */
    public Task<List<FirebaseVisionBarcode>> detectInImage(byte[] data, int width, int height,
                                                            final OnSuccessListener<List<String>> onSuccessListener,
                                                            final OnFailureListener onFailureListener,
                                                            final OnCanceledListener onCanceledListener) {
        // Set before the task starts and cleared only inside the completion callbacks, which is
        // what isDetectionIsProgress reports.
        detectionIsProgress = true;
        // This fallback always uses the default formats, even for an instance built with other
        // formats.
        if (detector == null) {
            initDetectorWithDefaultCodes();
        }
        // data is read as NV21, which holds width × height × 3/2 bytes, e.g. 460800 for 640 × 480;
        // ROTATION_0 means no rotation correction is applied before analysis.
        final FirebaseVisionImage image = FirebaseVisionImage.fromByteArray(data,new FirebaseVisionImageMetadata.Builder()
                .setWidth(width)
                .setHeight(height)
                .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
                .setRotation(FirebaseVisionImageMetadata.ROTATION_0)
                .build());
        // The returned task completes when barcode detection does, but the text fallback runs
        // afterwards, so the final VIN arrives only through the listeners, never as this task's
        // result.
        return detector.detectInImage(image)
                .addOnSuccessListener(new OnSuccessListener<List<FirebaseVisionBarcode>>() {
                    @Override
                    public void onSuccess(List<FirebaseVisionBarcode> firebaseVisionBarcodes) {
                        // Declared final so the text-recognition callback below can still add its
                        // VIN to the same list passed to onSuccessListener.
                        final ArrayList<String> returnList = new ArrayList<>();
                        if (firebaseVisionBarcodes != null && firebaseVisionBarcodes.size() > 0) {
                            for (FirebaseVisionBarcode barcode:
                                    firebaseVisionBarcodes) {
                                // The corrected string, not the raw display value, is what gets
                                // validated, stored and returned.
                                final String valueVin = VinUtil.getFBCorrectionIfNeeded(barcode.getDisplayValue());
                                if (VinUtil.isValid(valueVin)) {
                                    //validate vin
                                    if (NativeVinUtil.isValidVin(valueVin)) {
                                        returnList.add(valueVin);
                                        // Stopping at the first accepted value keeps the list to
                                        // one entry: with barcodes [invalid, valid A, valid B],
                                        // only A is returned.
                                        break;
                                    }
                                }
                            }
                        }
                        if (returnList.size() > 0 ) {
                            //success in barcode detection we have some valid vin(s)
                            lastDetectedVin = returnList.get(0);
                            detectionIsProgress = false;
                            if (onSuccessListener != null) {
                                onSuccessListener.onSuccess(returnList);
                            }
                        } else {
                            //we have no valid vins from barcode detection
                            //let's try text analysis
                            VinLog.e("fbml detector:no valid vins");
                            if (IS_TEXT_DETECTOR_ENABLED) {
                                VinLog.e("try text detection");
                                // Runs on the FirebaseVisionImage built above, so the frame is not
                                // decoded a second time.
                                FirebaseVision.getInstance()
                                        .getOnDeviceTextRecognizer()
                                        .processImage(image)
                                        .addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                                            @Override
                                            public void onSuccess(FirebaseVisionText firebaseVisionText) {
                                                VinLog.e("text detector: success! = "+firebaseVisionText.getText());
                                                //get text and search for vins, take most probally
                                                String mostProbableVinFromText = getMostProbableVinFromText(firebaseVisionText);
                                                if (!TextUtils.isEmpty(mostProbableVinFromText)) {
                                                    VinLog.e("FB_TAG","guessedVin = "+mostProbableVinFromText);
                                                    lastDetectedVin = mostProbableVinFromText;
                                                    // The barcode pass left returnList empty to reach
                                                    // this branch, so the listener receives a list
                                                    // holding only the text VIN.
                                                    returnList.add(mostProbableVinFromText);
                                                    detectionIsProgress = false;
                                                    if (onSuccessListener != null)
                                                        onSuccessListener.onSuccess(returnList);
                                                } else {
                                                    lastDetectedVin = null;
                                                    detectionIsProgress = false;
                                                    if (onFailureListener != null) {
                                                        onFailureListener.onFailure(new Exception("No recognized vins"));
                                                    }
                                                }
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                VinLog.e("text detector: onfaiulre = "+e.getMessage());
                                                lastDetectedVin = null;
                                                detectionIsProgress = false;
                                                if (onFailureListener != null) {
                                                    // The recognizer's own exception is replaced with
                                                    // the same message used for a miss, so callers
                                                    // cannot tell a text error from finding nothing.
                                                    onFailureListener.onFailure(new Exception("No recognized vins"));
                                                }
                                            }
                                        });
                            } else {
                                lastDetectedVin = null;
                                detectionIsProgress = false;
                                if (onFailureListener != null) {
                                    onFailureListener.onFailure(new Exception("No recognized vins"));
                                }
                            }

                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        VinLog.e("fbml detector: failure: "+e.getMessage());
                        lastDetectedVin = null;
                        detectionIsProgress = false;
                        if (onFailureListener != null) {
                            // Barcode detector errors reach the caller unchanged, unlike failures
                            // of the text pass.
                            onFailureListener.onFailure(e);
                        }

                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        VinLog.e("fbml detector: canceled: ");
                        lastDetectedVin = null;
                        detectionIsProgress = false;
                        if (onCanceledListener != null) {
                            onCanceledListener.onCanceled();
                        }
                    }
                });
    }

    // Walks blocks, then lines, then elements in recognition order and returns the first element
    // that normalizes to a valid 17-character VIN, or null if none does; each element is checked
    // alone, so a VIN split across two elements is never joined.
    private String getMostProbableVinFromText(FirebaseVisionText rawText) {
        if (rawText == null || rawText.getTextBlocks() == null) {
            return null;
        }
        int blocksSize = rawText.getTextBlocks().size();
        for (FirebaseVisionText.TextBlock block: rawText.getTextBlocks()) {
            if (block.getLines() == null) {
                continue;
            }
            for (FirebaseVisionText.Line line: block.getLines()) {
                if (line.getElements() == null) {
                    continue;
                }
                for (FirebaseVisionText.Element element: line.getElements()) {
                    if (element == null) {
                        continue;
                    }
                    String txt = element.getText();
                    txt = txt.toUpperCase();
                    // Uppercasing first lets the filter drop only punctuation and spaces, e.g.
                    // "vin: 1abcd23efgh456789" becomes "VIN1ABCD23EFGH456789", 20 characters.
                    txt=txt.replaceAll("[^A-Z0-9]","");
                    //strip a leading "VIN" label, including common misreadings of it
                    if (txt.startsWith("VIN") || txt.startsWith("VLN") || txt.startsWith("V1N") ||
                            txt.startsWith("VIM") || txt.startsWith("VLM") || txt.startsWith("V1M") ||
                            txt.startsWith("UIN") || txt.startsWith("ULN") || txt.startsWith("U1N")) {
                        // A three-letter label is removed whatever the length, so the example
                        // above becomes the 17 characters after "VIN".
                        txt = txt.substring(3);
                    } else if ((txt.startsWith("IN") || txt.startsWith("LN")) && txt.length() == 19) {
                        // Covers a label whose first letter was lost: two label letters plus 17
                        // VIN characters make 19.
                        txt = txt.substring(2);
                    } else if (txt.startsWith("N") && txt.length() == 18) {
                        // Requiring 18 characters keeps a genuine 17-character VIN that starts
                        // with N intact.
                        txt = txt.substring(1);
                    }

                    // VINs never contain I, O or Q, so these are taken as misread digits; mapping
                    // after the label checks lets those checks see the original letters.
                    txt = txt.replace("I","1")
                            .replace("O","0")
                            .replace("Q","0");
                    // Only VinUtil.isValid is applied here, not NativeVinUtil.isValidVin as in the
                    // barcode pass.
                    if (txt.length() == 17 && VinUtil.isValid(txt)) {
                        VinLog.e("FB_TAG","========text vin found = "+txt);
                        VinLog.e("========text vin found = "+txt);
                        return txt;
                    }
                }
            }
        }
        return null;
    }

    // True from the start of detectInImage until one of its completion callbacks runs.
    public boolean isDetectionIsProgress() {
        return detectionIsProgress;
    }
}
