/*
 * Casts to T, returning null instead of throwing when the types differ.
 */
package com.beltevik.sdk.ext.utils

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
inline fun <reified T> Any?.castOrNull(): T? = this as? T
