package com.beltevik.sdk.share.util

import androidx.annotation.RestrictTo

/**
 * Keys for passing a path or a message.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
object Keys{

    /**
     * Readers look entries up by these exact strings.
     */
    const val PATH_KEY = "path"
    const val MESSAGE_KEY = "msg"
}
