package com.oblato.vinwrapper.direct.keyboard;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Types the keys of a VinKeyboardView into an EditText at its cursor: backspace (8) deletes,
 * letters come in upper case while caps lock (toggle flag 1) is on, in lower case otherwise.
 * After each change the predictor sets which keys may be typed next.
 */
public class KeyboardBinder {

    private static final int BACKSPACE = 8;
    private static final int CAPS_LOCK = 1;

    private VinKeyboardView keyboard;
    private EditText field;
    private VinPredictor predictor;

    private final TextWatcher predictionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            predict();
        }
    };

    public void bind(VinKeyboardView keyboard, EditText field) {
        this.keyboard = keyboard;
        this.field = field;
        keyboard.setKeyListener(new VinKeyboardView.KeyListener() {
            @Override
            public void onKey(int code, int toggleFlags) {
                type(code, toggleFlags);
            }
        });
        field.addTextChangedListener(predictionWatcher);
    }

    public void unbind() {
        keyboard.setKeyListener(null);
        field.removeTextChangedListener(predictionWatcher);
        keyboard = null;
        field = null;
    }

    public void setTextPredictor(VinPredictor predictor) {
        this.predictor = predictor;
        predict();
    }

    private void type(int code, int toggleFlags) {
        Editable text = field.getText();
        int start = cursor();
        int end = Math.max(start, Math.max(field.getSelectionStart(), field.getSelectionEnd()));
        if (code == BACKSPACE) {
            if (start == end && start > 0) {
                start--;
            }
            text.delete(start, end);
        } else {
            char c = (char) code;
            c = (toggleFlags & CAPS_LOCK) != 0 ? Character.toUpperCase(c) : Character.toLowerCase(c);
            text.replace(start, end, String.valueOf(c));
        }
    }

    /** The selection's start, or the end of the text when there is no selection. */
    private int cursor() {
        int start = Math.min(field.getSelectionStart(), field.getSelectionEnd());
        return start < 0 ? field.getText().length() : start;
    }

    private void predict() {
        if (predictor != null && field != null) {
            predictor.predict(field.getText(), cursor());
        }
    }
}
