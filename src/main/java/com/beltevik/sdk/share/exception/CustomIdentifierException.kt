/*
 * Share exception that passes a possibly null message straight to FyuseShareException.
 */
package com.beltevik.sdk.share.exception

import proguard.KeepName

@KeepName
class CustomIdentifierException(message: String?) :
        FyuseShareException(message)
