package com.beltevik.sdk.share.exception

import proguard.KeepName

/**
 * Thrown when the user is no longer valid.
 */
@KeepName
class UserTokenNoLongerValid : UserAuthenticationException("User no longer valid")
