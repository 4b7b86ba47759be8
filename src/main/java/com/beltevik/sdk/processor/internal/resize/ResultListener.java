/*
 * Single-method callback delivering one boxed Integer result, which may be null.
 */
package com.beltevik.sdk.processor.internal.resize;

public interface ResultListener {

    void onResult(Integer milli);
}
