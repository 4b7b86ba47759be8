/*
 * Copies every metadata entry into a caller's params map under a prefixed key.
 */
package com.beltevik.sdk.ext.sessionshare.session

internal class CustomMetadataWriter(private val metadata: Map<String, String>) : (MutableMap<String, String>) -> Unit {
    override fun invoke(params: MutableMap<String, String>) {
        for ((key, value) in metadata) {
            // Key "x" becomes "custom_md_x", replacing any existing value.
            params["custom_md_$key"] = value
        }
    }
}
