/*
 * An unchanged FileProvider subclass, so the library can declare its own provider.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.util

import androidx.annotation.RestrictTo
import androidx.core.content.FileProvider

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class FyuseFileProvider : FileProvider() {
}
