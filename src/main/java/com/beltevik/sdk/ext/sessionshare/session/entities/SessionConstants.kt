/*
 * Holds one shared string constant, restricted to use inside this library.
 */
package com.beltevik.sdk.ext.sessionshare.session.entities

import androidx.annotation.RestrictTo

object SessionConstants {
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    const val SESSION_NAME = "session"
}
