package com.seldabex.manheimconcierge.vinscan.ManualVinEntry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.seldabex.manheimconcierge.R;

import java.util.Locale;

/**
 * Lets the user type the VIN: on the VIN keyboard when "restrictedKeyBoard" is set, on the
 * system keyboard otherwise. The VIN must not be empty and, when "regex" is given, upper-cased it
 * must match it. Finishes RESULT_OK with the VIN in "vin", or RESULT_CANCELED without data.
 */
public class ManualEntryActivity extends Activity {

    private EditText vinField;
    private String regex;
    private VinKeyboardController keyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vinscan_manual_entry_activity);
        vinField = findViewById(R.id.vinscan_entry_field);
        regex = getIntent().getStringExtra("regex");
        if (getIntent().getBooleanExtra("restrictedKeyBoard", false)) {
            vinField.setShowSoftInputOnFocus(false);
            // shown once the content is laid out, as VinKeyboardController needs
            vinField.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        keyboard = VinKeyboardController.showKeyboard(getWindow(), vinField);
                    }
                }
            });
        }
        findViewById(R.id.vinscan_entry_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        findViewById(R.id.vinscan_entry_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void submit() {
        String vin = vinField.getText().toString().trim();
        if (vin.isEmpty() || !TextUtils.isEmpty(regex) && !vin.toUpperCase(Locale.US).matches(regex)) {
            vinField.setError(getString(R.string.vinscan_entry_invalid));
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("vin", vin));
        finish();
    }

    @Override
    protected void onDestroy() {
        if (keyboard != null) {
            keyboard.dismiss();
        }
        super.onDestroy();
    }
}
