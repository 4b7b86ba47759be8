/*
 * Writes sessionName into a metadata map, replacing any existing value under that key.
 */
package com.beltevik.sdk.ext.sessionshare.session

internal class SessionNameLambda(private val sessionName: String) : (MutableMap<String, String>) -> Unit {
    override fun invoke(data: MutableMap<String, String>) {
        data["sessionName"] = sessionName
    }
}
