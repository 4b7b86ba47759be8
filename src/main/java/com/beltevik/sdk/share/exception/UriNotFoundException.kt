/*
 * Error-coded exception with code 162; both constructors start the text with "Uri not found".
 */
package com.beltevik.sdk.share.exception

import proguard.KeepName

@KeepName
internal class UriNotFoundException : ErrorCodedException {

    constructor() : super(162, "Uri not found")

    constructor(message : String) : super(162, "Uri not found: $message")

}
