/*
 * Runs a camera preview and feeds each frame to the enabled readers until one yields a VIN.
 * onCreate wires the help and manual buttons, starts the prefix sync and picks up the Firebase
 * reader, while onResume and onPause open and release the camera. Each frame is tried row by row
 * with the row reader, with every text checked by NativeVinUtil, and only then is the frame passed
 * to Firebase. Every exit goes through finishWith, so only the first one sets the result.
 */
package com.oblato.vinwrapper.direct.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.gms.tasks.OnSuccessListener;
import com.oblato.vinscanner.scanner.Hints;
import com.oblato.vinscanner.scanner.NativeVinUtil;
import com.oblato.vinscanner.scanner.OneDReader;
import com.oblato.vinscanner.scanner.Result;
import com.oblato.vinscanner.scanner.reader.MultiVinReader;
import com.oblato.vinwrapper.direct.FirebaseMLReader;
import com.oblato.vinwrapper.direct.ReaderType;
import com.oblato.vinwrapper.direct.Scanner;
import com.oblato.vinwrapper.direct.util.VinLog;
import com.seldabex.manheimconcierge.R;

import java.io.IOException;
import java.util.List;

/**
 * The camera scanner. Each preview frame goes to the enabled readers: the one-dimensional reader
 * on rows across the middle of the frame, then the Firebase ML reader on the whole frame. The
 * first valid VIN finishes with RESULT_OK and the VIN in EXTRA_VIN. The help and manual-entry
 * buttons finish with RESULT_HELP and RESULT_MANUAL_ENTRY. The prefix server named in
 * EXTRA_SERVER is synced.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback {

    public static final String EXTRA_SERVER = "com.vautoo.scanner.CAPTURE_ACTIVITY_SERVER";
    public static final String EXTRA_VIN = "com.vautoo.scanner.CAPTURE_ACTIVITY_VIN";
    public static final int RESULT_HELP = 0x70000000;
    public static final int RESULT_MANUAL_ENTRY = 0x70000001;

    private static final String TAG = "CaptureActivity";
    /**
     * Six rows 8 pixels apart, starting three spacings above the middle: with a 480-pixel-high
     * preview they are rows 216, 224, 232, 240, 248 and 256.
     */
    private static final int ROWS_PER_FRAME = 6;
    private static final int ROW_SPACING = 8;

    private final OneDReader rowReader = new MultiVinReader();
    private final Hints hints = new Hints();
    private FirebaseMLReader firebaseReader;
    private SurfaceView preview;
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Set by the first finishWith. Later frames are ignored, and a Firebase success or button tap
     * that arrives afterwards cannot replace the result.
     */
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vinscan_capture_activity);
        preview = findViewById(R.id.vinscan_capture_preview);
        findViewById(R.id.vinscan_capture_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(RESULT_HELP, null);
            }
        });
        findViewById(R.id.vinscan_capture_manual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(RESULT_MANUAL_ENTRY, null);
            }
        });
        Scanner.queryAndUpdatePrefixes(getApplicationContext(), getIntent().getStringExtra(EXTRA_SERVER));
        // Read once here: enabling the Firebase reader later has no effect on this activity, while
        // the one-dimensional check runs on every frame.
        if (Scanner.isReaderEnabled(ReaderType.FB_ML_READER)) {
            firebaseReader = FirebaseMLReader.getInstance();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            if (camera == null) {
                VinLog.e(TAG, "no back-facing camera");
                return;
            }
            // Cached so onPreviewFrame can find the rows; frames are read as if they have this
            // size, with the Y plane first as in the default NV21 format.
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewDisplay(preview.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            VinLog.e(TAG, "camera failed: " + e);
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is removed before release so that no frame arrives for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void onPreviewFrame(byte[] frame, Camera camera) {
        if (done) {
            return;
        }
        Camera.Size size = previewSize;
        if (Scanner.isReaderEnabled(ReaderType.ONED_READER)) {
            // One buffer is reused for all six rows, so each decodeRow must be done with it before
            // the next copy.
            byte[] row = new byte[size.width];
            for (int i = 0; i < ROWS_PER_FRAME; i++) {
                int y = size.height / 2 + (i - ROWS_PER_FRAME / 2) * ROW_SPACING;
                System.arraycopy(frame, y * size.width, row, 0, size.width);
                Result result = rowReader.decodeRow(row, hints);
                // isValidVin rejects a null text, so rows without a barcode and barcodes that are
                // not VINs fall through to the next row.
                if (NativeVinUtil.isValidVin(result.getText())) {
                    VinLog.d(TAG, "VIN read by " + result.getReader());
                    finishWith(RESULT_OK, result.getText());
                    return;
                }
            }
        }
        // Reached only when no row gave a valid VIN; the frame is skipped for Firebase while an
        // earlier detection is still running.
        if (firebaseReader != null && !firebaseReader.isDetectionIsProgress()) {
            firebaseReader.detectInImage(frame, size.width, size.height, new OnSuccessListener<List<String>>() {
                @Override
                public void onSuccess(List<String> vins) {
                    // Takes the first VIN in the list; finishWith drops it if the scan has already
                    // finished.
                    finishWith(RESULT_OK, vins.get(0));
                }
            }, null, null);
        }
    }

    private void finishWith(int resultCode, String vin) {
        if (done) {
            return;
        }
        done = true;
        setResult(resultCode, vin == null ? null : new Intent().putExtra(EXTRA_VIN, vin));
        finish();
    }
}
