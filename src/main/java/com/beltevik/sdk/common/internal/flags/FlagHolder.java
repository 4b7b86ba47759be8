/*
 * isEnabled is true only when a Flag is held and its isSet returns true. With no flag assigned, it
 * returns false.
 */
package com.beltevik.sdk.common.internal.flags;

public final class FlagHolder {

    private static Flag flag;

    public static boolean isEnabled() {
        return flag != null && flag.isSet();
    }

}
