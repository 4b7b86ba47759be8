/*
 * Authentication exception that takes no arguments and always carries the same fixed message.
 */
package com.beltevik.sdk.share.exception

import proguard.KeepName

@KeepName
class UserPasswordShortException : UserAuthenticationException("Short password")
