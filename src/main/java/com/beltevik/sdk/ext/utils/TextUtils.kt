/*
 * Null-tolerant string helpers: a blank fallback, path-to-File conversion and a 64-bit hash.
 */
package com.beltevik.sdk.ext.utils

import androidx.annotation.RestrictTo
import java.io.File

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal fun String?.textOrBlank() = this ?: ""

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal fun String?.asFileOrNull(checkExists: Boolean = true): File? {
    if (this != null) {
        val file = File(this)
        return if (checkExists) file.asExistingFile() else file
    }
    return null
}

// 64-bit FNV-1a hash
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal fun CharSequence.to64BitHash() : Long {
    var hash = -3750763034362895579L
    for (i in this.indices)
        // Each UTF-16 char value is xored in and then multiplied; Long overflow wraps, and an
        // empty sequence returns the starting value.
        hash = (hash xor this[i].toLong()) * 1099511628211L
    return hash
}
