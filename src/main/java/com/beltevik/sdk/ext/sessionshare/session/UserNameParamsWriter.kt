/*
 * Sets the userName entry of a params map, overwriting any existing value.
 */
package com.beltevik.sdk.ext.sessionshare.session

internal class UserNameParamsWriter(private val userName: String) : (MutableMap<String, String>) -> Unit {
    override fun invoke(params: MutableMap<String, String>) {
        params["userName"] = userName
    }
}
