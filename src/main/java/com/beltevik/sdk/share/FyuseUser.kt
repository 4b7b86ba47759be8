package com.beltevik.sdk.share

import proguard.KeepPublic

/**
 * Class that represents a user
 */

@KeepPublic
class FyuseUser {
    var username: String? = null
    var name: String? = null
    /**
     * Unlike the other fields, email is non-null and starts empty.
     */
    var email: String = ""
    var thumbnailUrl: String? = null
}
