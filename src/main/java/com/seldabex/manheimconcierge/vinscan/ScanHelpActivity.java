package com.seldabex.manheimconcierge.vinscan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.seldabex.manheimconcierge.R;

/**
 * Tells how to scan a VIN. Leaving it goes back to the scanner.
 */
public class ScanHelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vinscan_help_activity);
        findViewById(R.id.vinscan_help_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
