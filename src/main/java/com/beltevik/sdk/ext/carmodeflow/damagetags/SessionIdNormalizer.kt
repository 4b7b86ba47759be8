package com.beltevik.sdk.ext.carmodeflow.damagetags

// Drops a leading 'I' from 18-character ids; anything else is returned unchanged.
fun String?.stripLeadingI(): String? {
    if (this == null || this.length != 18) return this
    // Case-sensitive, so a lowercase 'i' is kept.
    return if (this.first() == 'I')
        this.removeRange(0, 1).toString()
    else this
}
