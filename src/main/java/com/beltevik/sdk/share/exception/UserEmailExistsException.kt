/*
 * Authentication exception that hands its possibly null message straight to
 * UserAuthenticationException.
 */
package com.beltevik.sdk.share.exception

import proguard.KeepName

@KeepName
class UserEmailExistsException(message: String?) : UserAuthenticationException(message)
