/*
 * Share exception built from a possibly null message, as NetworkChecker does with a
 * SecurityException's message.
 */
package com.beltevik.sdk.share.exception

import proguard.KeepName

@KeepName
internal class NoInternetPermissionSatisfiedException constructor(message: String?) : FyuseShareException(message)
