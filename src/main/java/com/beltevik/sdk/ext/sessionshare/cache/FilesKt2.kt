package com.beltevik.sdk.ext.sessionshare.cache

import androidx.annotation.RestrictTo
import java.io.File

/**
 * Get this file if it exists, otherwise null
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun File?.existingFile(): File? = if (this != null && !this.exists())
    /**
     * A null receiver yields null. An existing file is returned unchanged.
     */
    null
else
    this

/**
 * Creates a file from this file path.
 *
 * @param checkExists only the files which exist, default true
 *
 * @return filtered file or null
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun String?.toFile(checkExists: Boolean = true): File? {
    // A null path gives null whatever checkExists is.
    this ?: return null
    return File(this).let {
        if (checkExists)
            // Existence is checked at call time, not when the file is used.
            it.existingFile()
        else it
    }
}
