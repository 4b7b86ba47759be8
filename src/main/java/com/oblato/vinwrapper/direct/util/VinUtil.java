package com.oblato.vinwrapper.direct.util;

import java.util.Locale;

/**
 * The form of a VIN, and the fixes for what barcode readers make of VIN labels.
 */
public class VinUtil {

    /**
     * 17 characters: digits and upper-case letters other than I, O and Q.
     */
    public static boolean isValid(String vin) {
        return vin != null && vin.matches("[0-9A-HJ-NPR-Z]{17}");
    }

    /**
     * Upper-cases and trims a read value, and drops the "I" (imported) that Code 39 VIN labels
     * put before the 17 characters.
     */
    public static String getFBCorrectionIfNeeded(String value) {
        if (value == null) {
            return null;
        }
        String vin = value.trim().toUpperCase(Locale.US);
        if (vin.length() == 18 && vin.charAt(0) == 'I') {
            vin = vin.substring(1);
        }
        return vin;
    }
}
