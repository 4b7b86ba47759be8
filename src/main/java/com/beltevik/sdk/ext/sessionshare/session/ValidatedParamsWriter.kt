/*
 * Puts the validated string into a params map under the key validated.
 */
package com.beltevik.sdk.ext.sessionshare.session

internal class ValidatedParamsWriter(private val validated: String) : (MutableMap<String, String>) -> Unit {
    override fun invoke(params: MutableMap<String, String>) {
        params["validated"] = validated
    }
}
