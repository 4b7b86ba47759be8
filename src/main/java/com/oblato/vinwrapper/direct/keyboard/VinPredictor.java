package com.oblato.vinwrapper.direct.keyboard;

/**
 * Enables only the keys of the characters a VIN can have where the next one is typed: never I, O
 * or Q; at the 9th place the check digit (0-9 or X); at the 10th the model year (not U, Z or 0);
 * nothing once 17 are typed.
 */
public class VinPredictor {

    private static final String VIN_CHARACTERS = "0123456789ABCDEFGHJKLMNPRSTUVWXYZ";
    private static final String CHECK_DIGITS = "0123456789X";
    private static final String MODEL_YEARS = "123456789ABCDEFGHJKLMNPRSTVWXY";
    private static final int VIN_LENGTH = 17;

    private final VinKeyboardView keyboard;

    public VinPredictor(VinKeyboardView keyboard) {
        this.keyboard = keyboard;
    }

    public void predict(CharSequence text, int position) {
        String allowed;
        if (text.length() >= VIN_LENGTH) {
            allowed = "";
        } else if (position == 8) {
            allowed = CHECK_DIGITS;
        } else if (position == 9) {
            allowed = MODEL_YEARS;
        } else {
            allowed = VIN_CHARACTERS;
        }
        keyboard.setEnabledCharacters(allowed);
    }
}
