/*
 * Turns text into a reversible form by XOR-ing its bytes with a repeating key, then writing
 * URL-safe Base64 without line breaks. Decoding undoes the same two steps in reverse. The version
 * variants use FyuseSDK.getVersion() as the key, so text round-trips only when both sides see the
 * same version string.
 */
package com.beltevik.sdk.common.internal.coroutines;

import android.util.Base64;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.FyuseSDK;

import java.nio.charset.StandardCharsets;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class XorCodec {

    public static final String SEPARATOR = "//";

    /**
     * URL_SAFE writes '-' and '_' instead of '+' and '/', and NO_WRAP leaves out line breaks.
     * fromBase64 uses the same flags, so output from one reads back in the other.
     */
    public static String toBase64(byte[] bytes) {
        return Base64.encodeToString(
                bytes,
                Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public static byte[] fromBase64(String text) {
        return Base64.decode(
                text,
                Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * The key repeats: with five data bytes and a two-byte key, the key indexes are 0, 1, 0, 1, 0.
     * Applying the same key twice restores the input, since (b ^ k) ^ k == b. An empty key makes
     * the modulo throw ArithmeticException unless bytes is also empty.
     */
    public static byte[] xorBytes(byte[] bytes, byte[] key) {
        byte[] ans = new byte[bytes.length];

        for (int i = 0; i < bytes.length; ++i) {
            ans[i] = (byte) (bytes[i] ^ key[i % key.length]);
        }

        return ans;
    }

    public static String encodeWithVersion(String text) {
        return encodeWithKey(text, FyuseSDK.getVersion());
    }

    /**
     * Returns null if either argument is null. Text and key are both converted to UTF-8 bytes
     * before the XOR.
     */
    public static String encodeWithKey(String text, String key) {
        if (text == null || key == null) {
            return null;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] encoded = xorBytes(bytes, keyBytes);
        return toBase64(encoded);
    }

    public static String decodeWithVersion(String text) {
        return decode(text, FyuseSDK.getVersion());
    }

    /**
     * Returns null for null input. The key and the result use the platform default charset, which
     * is UTF-8 on Android, so this matches encodeWithKey there.
     */
    public static String decodeWithKey(String encoded, String key) {
        if (encoded == null) {
            return null;
        }
        // decode from base64
        byte[] bytes = fromBase64(encoded);
        // apply xor
        byte[] decoded = xorBytes(bytes, key.getBytes());
        // decode to string
        return new String(decoded);
    }

    /**
     * Same result as decodeWithKey. decodeWithVersion goes through this method.
     */
    public static String decode(String encoded, String key) {
        return decodeWithKey(encoded, key);
    }
}
