package com.beltevik.sdk.common.ext;

import proguard.KeepPublic;

/** The typed name of a value in a keyed data set. */
@KeepPublic
public class Key<T> {
    private final String name;

    public Key(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
