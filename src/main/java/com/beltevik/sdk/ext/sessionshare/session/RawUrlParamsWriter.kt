/*
 * Writes the raw session URL into a params map under rawSessionUrl, replacing any earlier value.
 */
package com.beltevik.sdk.ext.sessionshare.session

internal class RawUrlParamsWriter(private val rawSessionUrl: String) : (MutableMap<String, String>) -> Unit {
    override fun invoke(params: MutableMap<String, String>) {
        params["rawSessionUrl"] = rawSessionUrl
    }
}
