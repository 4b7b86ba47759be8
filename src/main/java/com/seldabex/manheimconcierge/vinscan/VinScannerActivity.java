/*
 * Launches the scanning library's capture screen; onCreate only delegates to the parent.
 */
package com.seldabex.manheimconcierge.vinscan;

import android.os.Bundle;

import com.oblato.vinwrapper.direct.ui.CaptureActivity;

public class VinScannerActivity extends CaptureActivity {

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
  }
}
