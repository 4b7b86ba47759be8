/*
 * Generic contract that turns an InputStream into a value of type T and may throw IOException.
 */
package com.beltevik.sdk.viewer.internal

import androidx.annotation.RestrictTo

import java.io.IOException
import java.io.InputStream

@RestrictTo(RestrictTo.Scope.LIBRARY)
interface StreamDecoder<T> {
  @Throws(IOException::class)
  fun decode(source: InputStream): T
}
