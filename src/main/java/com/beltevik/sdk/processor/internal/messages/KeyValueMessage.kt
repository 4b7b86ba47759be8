/*
 * Event message whose body is one prebuilt string. Both constructors flatten their key/value pairs
 * into that string once. setPayload can later replace or clear it, and appendTo writes it
 * unchanged into the caller's builder.
 */
package com.beltevik.sdk.processor.internal.messages

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.internal.events.EventMessage

/**
 * Message with key and value contained as a string
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class KeyValueMessage : EventMessage {

    private var payload: String? = null

    constructor(key: String, vararg parameters: Pair<String, Any?>) : super(key) {
        appendParameters(parameters)
    }

    constructor(key: String, uid: String, vararg parameters: Pair<String, Any?>) : super(key, uid) {
        appendParameters(parameters)
    }

    /**
     * Only String, Double, Boolean, Long and ArrayList values are written, the list through
     * toString, for example [1, 2]. Values of any other type, including Int and null, are skipped.
     */
    private fun appendParameters(parameters: Array<out Pair<String, Any?>>) {
        val sb = StringBuilder()
        for (pair in parameters) {
            val value = pair.second
            if (value is String) {
                appendField(sb, pair.first, value)
            } else if (value is Double) {
                appendField(sb, pair.first, value)
            } else if (value is Boolean) {
                appendField(sb, pair.first, value)
            } else if (value is Long) {
                appendField(sb, pair.first, value)
            } else if (value is ArrayList<*>) {
                appendField(sb, pair.first, value.toString())
            }
        }
        // This replaces any earlier payload, and no parameters give an empty string, not null.
        payload = sb.toString()
    }

    fun setPayload(payload: String?) {
        this.payload = payload
    }

    fun getPayload(): String? = payload

    /**
     * A null payload adds nothing to the builder.
     */
    override fun appendTo(sb: StringBuilder) {
        val p = payload
        if (p != null) {
            sb.append(p)
        }
    }
}
