/*
 * Static argument checks that either return or throw. checkNotNull passes a non-null value through
 * and throws NullPointerException on null. checkArgument throws IllegalArgumentException with the
 * message when the condition is false.
 */
package com.beltevik.sdk.viewer.internal.util;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T arg) {
        if (arg == null) {
            throw new NullPointerException("Argument must not be null");
        }
        return arg;
    }

    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
