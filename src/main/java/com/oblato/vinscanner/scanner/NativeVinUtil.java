package com.oblato.vinscanner.scanner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The VIN check the readers apply, and the OEM prefix table it follows.
 * <p>
 * A VIN has 17 characters, digits and letters other than I, O and Q. Its 9th character is a check
 * digit (0-9 or X) computed from the other 16. Makers outside North America need not use it:
 * the prefix table says, for each maker prefix (the start of the VIN's world manufacturer
 * identifier), whether the check digit is used. The table is text, one entry a line:
 * <pre>
 * # prefix  check digit used (1) or not (0)
 * 1 1
 * W 0
 * WP0 1
 * </pre>
 * The longest prefix that starts the VIN decides; a VIN that no entry covers must carry a correct
 * check digit.
 */
public class NativeVinUtil {

    /** The values of the letters A to Z; '-' marks I, O and Q, which are not VIN characters. */
    private static final String LETTER_VALUES = "12345678-12345-7-923456789";
    private static final int[] WEIGHTS = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};

    private static volatile Map<String, Boolean> checkDigitByPrefix = Collections.emptyMap();

    public static void setPrefixTable(String prefixTable) {
        Map<String, Boolean> table = new HashMap<>();
        for (String line : prefixTable.split("\n")) {
            String entry = line.trim();
            if (entry.isEmpty() || entry.startsWith("#")) {
                continue;
            }
            String[] fields = entry.split("\\s+");
            if (fields.length == 2) {
                table.put(fields[0].toUpperCase(), "1".equals(fields[1]));
            }
        }
        checkDigitByPrefix = table;
    }

    public static boolean isValidVin(String vin) {
        if (vin == null || vin.length() != 17) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            int value = transliterate(vin.charAt(i));
            if (value < 0) {
                return false;
            }
            sum += value * WEIGHTS[i];
        }
        if (!usesCheckDigit(vin)) {
            return true;
        }
        int check = sum % 11;
        return vin.charAt(8) == (check == 10 ? 'X' : (char) ('0' + check));
    }

    /** The value of a VIN character in the check-digit sum, or -1 if it is not one. */
    private static int transliterate(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c < 'A' || c > 'Z' || LETTER_VALUES.charAt(c - 'A') == '-') {
            return -1;
        }
        return LETTER_VALUES.charAt(c - 'A') - '0';
    }

    private static boolean usesCheckDigit(String vin) {
        Map<String, Boolean> table = checkDigitByPrefix;
        for (int length = 3; length > 0; length--) {
            Boolean used = table.get(vin.substring(0, length));
            if (used != null) {
                return used;
            }
        }
        return true;
    }
}
