package com.beltevik.sdk.common.internal;

/** Something that holds values under typed keys. */
public interface KeyedData {
}
