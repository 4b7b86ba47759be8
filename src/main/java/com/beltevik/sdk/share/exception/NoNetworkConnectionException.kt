package com.beltevik.sdk.share.exception

import proguard.KeepName

/**
 * Thrown when the device is not connected to a network.
 */
@KeepName
class NoNetworkConnectionException : FyuseShareException("No Network Connection")
