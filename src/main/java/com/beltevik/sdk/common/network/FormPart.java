/*
 * Holds one form field of a POST request as a name, a text value and optional raw bytes. The
 * constructors set the fields and the getters read them back.
 */
package com.beltevik.sdk.common.network;

import androidx.annotation.RestrictTo;

/**
 * A form part of a POST request.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FormPart {
    private String name;
    private String value;
    /**
     * Stays null when the two-argument constructor is used, so getBytes() then returns null.
     */
    private byte[] bytes;

    public FormPart(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public FormPart(String name, String value, byte[] bytes) {
        this.name = name;
        this.value = value;
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
