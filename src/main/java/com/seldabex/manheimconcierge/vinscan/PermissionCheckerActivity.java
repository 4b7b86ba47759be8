/*
 * Settles the camera permission for its caller. When the permission is already granted it finishes
 * RESULT_OK at once; otherwise it asks the system and finishes with the answer.
 */
package com.seldabex.manheimconcierge.vinscan;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/**
 * Asks for the camera permission. Finishes RESULT_OK once it is granted, RESULT_CANCELED when it
 * is denied.
 */
public class PermissionCheckerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            setResult(RESULT_OK);
            finish();
        } else if (savedInstanceState == null) {
            // Only on a fresh start: after a recreation the saved state is non-null, the earlier
            // request's answer still reaches onRequestPermissionsResult, and asking again would
            // open a second prompt.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA},
                    VinScanModule.PERMISSION_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == VinScanModule.PERMISSION_REQUEST_CAMERA) {
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            setResult(granted ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }
}
